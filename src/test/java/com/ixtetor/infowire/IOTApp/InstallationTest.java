/*
 * Runs installation-mode flows end to end against the Backend. Each test registers the
 * installation phone, walks the client, site and coordinator screens, and checks both what the
 * screens show and the records the backend holds after each save or delete. Screen data arrives
 * from background calls, so reads go through expect: it waits with waitUntil until a probe matches
 * and then asserts, so a mismatch reports the value actually read. cell finds table rows by the
 * string-table text of a code, and holdCalls and releaseCalls are used to test buttons while a
 * screen's data is still loading.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityClientsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivitySitesList;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckData;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckList;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckpointData;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckpointEdit;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCheckpointList;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCoordinatorData;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCoordinatorEdit;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityCoordinatorList;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityKeepaliveData;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityKeepaliveList;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityRouterData;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityRouterEdit;
import com.ixtetor.infowire.IOTApp.activities.installation.ActivityRouterList;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Installation mode (jobs 34-42): coordinators, routers, checkpoints, checks, keepalives and checkpoint alerts. */
public class InstallationTest extends AppTestBase {

    /**
     * Kept from registerPhone so a test can still click main's buttons after opening other
     * screens, as wrongCodesAndEmptyNameAreRefused does.
     */
    private ActivityMain main;

    /** Registers the installation phone; Client, Acme Foods, Main Warehouse: the site's coordinator list. */
    private ActivityController<ActivityCoordinatorList> coordinatorList() {
        // Each openRow waits for its row to load before tapping it, so the navigation does not
        // depend on call timing.
        main = registerPhone("87654321", "install1");
        click(main, R.id.btnClient);
        ActivityClientsList clients = next(main, ActivityClientsList.class).get();
        openRow(clients, "Acme Foods");
        ActivitySitesList sites = next(clients, ActivitySitesList.class).get();
        openRow(sites, "Main Warehouse");
        return next(sites, ActivityCoordinatorList.class);
    }

    private ActivityController<ActivityCoordinatorData> coordinatorData(String name) {
        ActivityCoordinatorList list = coordinatorList().get();
        openRow(list, name);
        return next(list, ActivityCoordinatorData.class);
    }

    /** The checkpoint list of coordinator Gateway North. */
    private ActivityController<ActivityCheckpointList> checkpointList() {
        // The ML1019 row of the coordinator's data screen opens its checkpoint list.
        ActivityCoordinatorData data = coordinatorData("Gateway North").get();
        tap(data, "ML1019");
        return next(data, ActivityCheckpointList.class);
    }

    /** Titles of a list screen's rows, in order (none while it waits for its call). */
    private static List<String> rows(Activity a) {
        // Each row is built through getView, and rows with no title view are left out. The result
        // is empty while the adapter has no items.
        ListView list = (ListView) a.findViewById(R.id.listview);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Waits until the probe reads the expected value (the app's calls answer in the background), then asserts it. */
    private static void expect(final Object expected, final Callable<Object> probe) {
        // A timeout from waitUntil is swallowed, so the final assertEquals is what fails, and it
        // shows expected against actual.
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // expected is never null here and the probe may return null, so equals is
                    // called on expected.
                    return expected.equals(probe.call());
                }
            });
        } catch (Throwable e) {
            // the assertion below tells what was read instead
        }
        try {
            // Exceptions from the probe are rethrown as AssertionError, so they count as test
            // failures rather than errors.
            assertEquals(expected, probe.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void expectRows(final Activity a, String... titles) {
        expect(Arrays.asList(titles), new Callable<Object>() {
            public Object call() {
                return rows(a);
            }
        });
    }

    private static void expectValue(final Activity a, final String code, String text) {
        expect(text, new Callable<Object>() {
            public Object call() {
                return value(a, code);
            }
        });
    }

    private static void expectDialog(String text) {
        expect(text, new Callable<Object>() {
            public Object call() {
                return latestDialogText();
            }
        });
    }

    private static void expectFinishing(final Activity a) {
        expect(true, new Callable<Object>() {
            public Object call() {
                return a.isFinishing();
            }
        });
    }

    /**
     * Waits until the title is present, then taps its index; when the title appears twice, the
     * first row is tapped.
     */
    private static void openRow(final Activity a, final String title) {
        expect(true, new Callable<Object>() {
            public Object call() {
                return rows(a).contains(title);
            }
        });
        tapListRow(a, rows(a).indexOf(title));
    }

    /** The row of a screen's tables titled with the code's text. */
    private static View cell(Activity a, String code) {
        // Searches tableView first, then tableView2, and returns the first match. A screen without
        // one of the tables is passed over.
        for (int id : new int[] {R.id.tableView, R.id.tableView2}) {
            ViewGroup table = (ViewGroup) a.findViewById(id);
            for (int i = 0; table != null && i < table.getChildCount(); i++) {
                TextView title = (TextView) table.getChildAt(i).findViewById(R.id.title);
                if (title != null && title.getText().toString().equals(code(code)))
                    return table.getChildAt(i);
            }
        }
        return null;
    }

    private static String value(Activity a, String code) {
        View cell = cell(a, code);
        // Gives null when no cell carries the code, which expectValue then compares like any other
        // value.
        return cell == null ? null : ((TextView) cell.findViewById(R.id.subtitle)).getText().toString();
    }

    private static EditText field(Activity a, String code) {
        // Assumes the cell exists and holds an R.id.textBox EditText; otherwise this throws.
        return (EditText) cell(a, code).findViewById(R.id.textBox);
    }

    private static void tap(Activity a, String code) {
        cell(a, code).performClick();
        settle();
    }

    /** ML1017 on a coordinator list: picks sensor (0) or camera (1), then scans the code. */
    private static void addScan(Activity list, int kind, String code) {
        // On the coordinator list, btnClose opens a list dialog. Its item index picks the kind,
        // and the scanner starts after the pick.
        click(list, R.id.btnClose);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        scan(list, code);
    }

    /** The app's screens the activity started, other than the scanner. */
    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<String>();
        // Drains every started intent, so it also serves to clear the queue before a check that no
        // screen starts.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity())
            if (i.getComponent() != null && !i.getComponent().getClassName().equals(CaptureActivity.class.getName()))
                names.add(i.getComponent().getClassName());
        return names;
    }

    private static void save(Activity edit) {
        // Waiting for the editor to finish means the backend has already received the save when
        // the asserts run.
        click(edit, R.id.btnSave);
        expectFinishing(edit);
    }

    /** Job 34: the site's coordinators by name (GetCoordinators builds InstallationData), then a search. */
    @Test
    public void browseCoordinators() {
        ActivityCoordinatorList list = coordinatorList().get();
        expectRows(list, "Camera hub", "Gateway North");
        // After loading the list, InstallationData holds the site, whose coordinator 301 has two
        // checkpoints.
        assertEquals("101", InstallationData.current().siteId);
        assertEquals(2, InstallationData.current().coordinators.get(301).checkpoints.size());
        ((EditText) list.findViewById(R.id.quickSearch)).setText("gate");
        expectRows(list, "Gateway North");
    }

    /** Job 35: ML1017, camera, scan O<mac>, name it; AddCoordinator sends the GPS fix and the list shows it. */
    @Test
    public void addCoordinator() {
        ActivityController<ActivityCoordinatorList> controller = coordinatorList();
        ActivityCoordinatorList list = controller.get();
        // GPS use is switched on, location permission granted and a location simulated before the
        // scan, so the backend receives 34.8 and 32.1.
        SharedObjects.getUserPreferences().setUseGps(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(34.8);
        fix.setLatitude(32.1);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // The editor shows the scanned code without its "O" and in upper case: O00124b0001a1c009
        // becomes 00124B0001A1C009.
        addScan(list, 1, "O00124b0001a1c009");
        ActivityCoordinatorEdit edit = next(list, ActivityCoordinatorEdit.class).get();
        assertEquals("00124B0001A1C009", field(edit, "PL1003").getText().toString());
        field(edit, "PL1005").setText("Roof hub");
        save(edit);
        // Class "O" comes from the scan prefix and SiteId from the chosen site. Sleep is 60
        // although the test never types it.
        Element added = backend.findBy("Coordinator", "MAC", "00124B0001A1C009");
        assertEquals("Roof hub", added.getAttribute("Name"));
        assertEquals("101", added.getAttribute("SiteId"));
        assertEquals("O", added.getAttribute("Class"));
        assertEquals("60", added.getAttribute("Sleep"));
        assertEquals("34.8", added.getAttribute("Longitude"));
        assertEquals("32.1", added.getAttribute("Latitude"));
        // The list reloads on resume, which is how the new coordinator appears.
        controller.pause().resume();
        expectRows(list, "Camera hub", "Gateway North", "Roof hub");
    }

    /** Job 36: a coordinator's data, edit (UpdateCoordinator), then delete after PM3003 (DeleteCoordinator). */
    @Test
    public void editAndDeleteCoordinator() {
        ActivityController<ActivityCoordinatorData> controller = coordinatorData("Gateway North");
        ActivityCoordinatorData data = controller.get();
        // Waits until the coordinator's data call has filled the screen.
        expectValue(data, "PL1003", "00124B0001A1C001");
        click(data, R.id.btnEdit);
        ActivityCoordinatorEdit edit = next(data, ActivityCoordinatorEdit.class).get();
        field(edit, "PL1005").setText("Gateway South");
        save(edit);
        assertEquals("Gateway South", backend.find("Coordinator", "301").getAttribute("Name"));
        controller.pause().resume();
        expectValue(data, "PL1005", "Gateway South");

        // Delete first shows the PM3003 confirmation. Only the positive press deletes and closes
        // the screen.
        click(data, R.id.btnDelete);
        assertEquals(code("PM3003"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        expectFinishing(data);
        assertNull(backend.find("Coordinator", "301"));
    }

    /** Job 37: routers of a coordinator: list, add by R scan (AddRouter), edit (UpdateRouter), delete after PM3004. */
    @Test
    public void routers() {
        ActivityCoordinatorData coordinator = coordinatorData("Gateway North").get();
        tap(coordinator, "ML1023");
        ActivityController<ActivityRouterList> controller = next(coordinator, ActivityRouterList.class);
        ActivityRouterList list = controller.get();
        expectRows(list, "Camera router", "Router R1");

        // On the router list, btnClose starts the scanner directly, with no kind dialog.
        click(list, R.id.btnClose);
        scan(list, "R00124B0001A1B009");
        ActivityRouterEdit add = next(list, ActivityRouterEdit.class).get();
        field(add, "PL1005").setText("Router R3");
        // a number field takes at most 9 digits
        field(add, "PL1011").setText("12345678901");
        // The extra two digits are dropped: eleven typed digits keep the first nine, 123456789.
        assertEquals("123456789", field(add, "PL1011").getText().toString());
        field(add, "PL1011").setText("120");
        save(add);
        Element added = backend.findBy("Router", "MAC", "00124B0001A1B009");
        assertEquals("Router R3", added.getAttribute("Name"));
        // CoordinatorId 301 comes from the coordinator whose routers are listed, and Alive 120 is
        // the value typed.
        assertEquals("301", added.getAttribute("CoordinatorId"));
        assertEquals("R", added.getAttribute("Class"));
        assertEquals("120", added.getAttribute("Alive"));
        controller.pause().resume();
        expectRows(list, "Camera router", "Router R1", "Router R3");

        openRow(list, "Router R1");
        ActivityController<ActivityRouterData> dataController = next(list, ActivityRouterData.class);
        ActivityRouterData data = dataController.get();
        click(data, R.id.btnEdit);
        ActivityRouterEdit edit = next(data, ActivityRouterEdit.class).get();
        field(edit, "PL1005").setText("Router R2");
        save(edit);
        // Record 401 is the router shown as Router R1.
        assertEquals("Router R2", backend.find("Router", "401").getAttribute("Name"));
        dataController.pause().resume();
        expectValue(data, "PL1005", "Router R2");

        click(data, R.id.btnDelete);
        assertEquals(code("PM3004"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        expectFinishing(data);
        assertNull(backend.find("Router", "401"));
        // After deleting the router and reloading on resume, only the other two routers remain.
        controller.pause().resume();
        expectRows(list, "Camera router", "Router R3");
    }

    /** Job 38: checkpoints: add by C scan (AddCheckpoint), sort by alerts and battery, edit (UpdateCheckpoint), delete. */
    @Test
    public void checkpoints() {
        ActivityCoordinatorData coordinator = coordinatorData("Gateway North").get();
        tap(coordinator, "ML1019");
        // the add button does nothing while the coordinator is still being read
        holdCalls();
        // Calls are held before the list is built, so its read stays pending.
        ActivityController<ActivityCheckpointList> controller = next(coordinator, ActivityCheckpointList.class);
        ActivityCheckpointList list = controller.get();
        // Clears the intents started so far, so the check below covers only the click.
        started(list);
        click(list, R.id.btnClose);
        assertNull(shadowOf(list).getNextStartedActivity());
        // Releasing lets the read finish. After that, the add button starts the scanner.
        releaseCalls();
        expectRows(list, "Cold room camera", "Door sensor D1");
        click(list, R.id.btnClose);
        scan(list, "C00124B0001A1D009");
        ActivityCheckpointEdit add = next(list, ActivityCheckpointEdit.class).get();
        field(add, "PL1005").setText("Attic sensor");
        save(add);
        Element added = backend.findBy("Checkpoint", "MAC", "00124B0001A1D009");
        assertEquals("Attic sensor", added.getAttribute("Name"));
        assertEquals("301", added.getAttribute("CoordinatorId"));
        assertEquals("C", added.getAttribute("Class"));
        // Alive is 600 without being typed, while a router takes the value from its form.
        assertEquals("600", added.getAttribute("Alive"));
        controller.pause().resume();
        // After the reload, the default order puts Attic sensor first.
        expectRows(list, "Attic sensor", "Cold room camera", "Door sensor D1");
        ((CheckBox) list.findViewById(R.id.chkSelectAll)).setChecked(true);
        expectRows(list, "Door sensor D1", "Cold room camera", "Attic sensor");
        ((CheckBox) list.findViewById(R.id.chkSortOption2)).setChecked(true);
        assertFalse(((CheckBox) list.findViewById(R.id.chkSelectAll)).isChecked());
        expectRows(list, "Cold room camera", "Door sensor D1", "Attic sensor");

        openRow(list, "Door sensor D1");
        // Edit and Delete do nothing until the checkpoint has been read
        holdCalls();
        // Calls are held so the checkpoint's read stays pending while Edit and Delete are clicked.
        ActivityController<ActivityCheckpointData> dataController = next(list, ActivityCheckpointData.class);
        ActivityCheckpointData data = dataController.get();
        // The latest dialog is recorded before the clicks, so assertSame shows that Delete opened
        // no confirmation.
        Dialog shown = ShadowDialog.getLatestDialog();
        started(data);
        click(data, R.id.btnEdit);
        click(data, R.id.btnDelete);
        assertNull(shadowOf(data).getNextStartedActivity());
        assertSame(shown, ShadowDialog.getLatestDialog());
        releaseCalls();
        // ML4000 reads 2 once the held read completes.
        expectValue(data, "ML4000", "2");
        click(data, R.id.btnEdit);
        ActivityCheckpointEdit edit = next(data, ActivityCheckpointEdit.class).get();
        field(edit, "PL1005").setText("Door sensor D2");
        save(edit);
        assertEquals("Door sensor D2", backend.find("Checkpoint", "501").getAttribute("Name"));
        dataController.pause().resume();
        expectValue(data, "PL1005", "Door sensor D2");

        // A checkpoint's delete uses the same PM3004 confirmation as a router's.
        click(data, R.id.btnDelete);
        assertEquals(code("PM3004"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        expectFinishing(data);
        assertNull(backend.find("Checkpoint", "501"));
    }

    /** Job 39: SC5008 on a checkpoint's editor: ReplaceCheckpoint, NV5032 with the new MAC, which the backend holds. */
    @Test
    public void replaceCheckpointMac() {
        ActivityCheckpointList list = checkpointList().get();
        openRow(list, "Door sensor D1");
        ActivityCheckpointData data = next(list, ActivityCheckpointData.class).get();
        expectValue(data, "PL1005", "Door sensor D1");
        click(data, R.id.btnEdit);
        ActivityCheckpointEdit edit = next(data, ActivityCheckpointEdit.class).get();
        // a name typed before the replacement stays in the form
        field(edit, "PL1005").setText("Door sensor D9");
        // SC5008 opens an input dialog titled with NV5031. Its positive button sends the typed
        // MAC.
        tap(edit, "SC5008");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(code("NV5031"), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("00124B0001A1D0FF");
        press(DialogInterface.BUTTON_POSITIVE);
        // The reply dialog is NV5032's text followed by the new MAC.
        expectDialog(code("NV5032") + "00124B0001A1D0FF");
        assertEquals("00124B0001A1D0FF", field(edit, "PL1003").getText().toString());
        assertEquals("Door sensor D9", field(edit, "PL1005").getText().toString());
        // The backend holds the new MAC although the form was never saved, so the replacement is
        // sent on its own call.
        assertEquals("00124B0001A1D0FF", backend.find("Checkpoint", "501").getAttribute("MAC"));
    }

    /** Job 40: Check button, scan of a camera checkpoint, its checks (GetChecks), one check and its image (GetCheckImage). */
    @Test
    public void checkHistory() throws Exception {
        main = registerPhone("87654321", "install1");
        click(main, R.id.btnCheck);
        // On the Check button an "M" code is accepted, while "B1001" is refused further down.
        scan(main, "M00124B0001A1D002");
        ActivityCheckList list = next(main, ActivityCheckList.class).get();
        expectRows(list, "2025-05-02 10:05");
        openRow(list, "2025-05-02 10:05");
        ActivityCheckData check = next(list, ActivityCheckData.class).get();
        expectValue(check, "PL1014", "15");
        expectValue(check, "NV1002", code("NV1004"));
        // NV1007 opens a dialog whose image arrives later, so the test waits until the dialog's
        // view has R.id.fullimage.
        tap(check, "NV1007");
        expect(true, new Callable<Object>() {
            public Object call() {
                View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
                return view != null && view.findViewById(R.id.fullimage) != null;
            }
        });
        ImageView image = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.fullimage);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertTrue(backend.calls().contains("GetCheckImage"));
        // The image is also written as a .jpg in the app's private "data" directory; one file must
        // match picture 9000 byte for byte.
        File[] pictures = check.getDir("data", Context.MODE_PRIVATE).listFiles();
        boolean stored = false;
        // |= makes any one matching file enough.
        for (File f : pictures)
            stored |= f.getName().endsWith(".jpg") && Arrays.equals(backend.picture("9000"), Files.readAllBytes(f.toPath()));
        assertTrue(stored);
    }

    /** Job 41: a checkpoint's keepalives (GetKeepAlive) and one keepalive's data. */
    @Test
    public void keepalives() {
        ActivityCheckpointList list = checkpointList().get();
        openRow(list, "Door sensor D1");
        ActivityCheckpointData data = next(list, ActivityCheckpointData.class).get();
        expectValue(data, "PL1005", "Door sensor D1");
        tap(data, "ML4101");
        ActivityKeepaliveList keepalives = next(data, ActivityKeepaliveList.class).get();
        expectRows(keepalives, "2025-05-02 11:00");
        // Taps the first keepalive by index, not by title.
        tapListRow(keepalives, 0);
        ActivityKeepaliveData keepalive = next(keepalives, ActivityKeepaliveData.class).get();
        expectValue(keepalive, "NV2500", "00124B0001A1B001");
        expectValue(keepalive, "NV2501", "Door closed");
    }

    /** Job 42: ML4000 with a checkpoint scan lists its alerts by MAC; closing both sends CloseAlerts. */
    @Test
    public void checkpointAlerts() {
        main = registerPhone("87654321", "install1");
        // In installation mode, the alerts button is labelled with ML4000's text.
        assertEquals(code("ML4000"), text(main, R.id.btnAlerts));
        click(main, R.id.btnAlerts);
        // A "C" scan lists that checkpoint's alerts, two of them here.
        scan(main, "C00124B0001A1D001");
        ActivityAlertsList alerts = next(main, ActivityAlertsList.class).get();
        expectRows(alerts, "Door sensor D1", "Door sensor D1");
        // Tapping both rows selects them. btnClose then asks for a note in a dialog.
        tapListRow(alerts, 0);
        tapListRow(alerts, 1);
        click(alerts, R.id.btnClose);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.txtNote)).setText("Door fixed");
        press(DialogInterface.BUTTON_POSITIVE);
        expectFinishing(alerts);
        // Both alerts 601 and 602 are stored with status C and the typed note.
        for (String id : new String[] {"601", "602"}) {
            assertEquals("C", backend.find("Alert", id).getAttribute("Status"));
            assertEquals("Door fixed", backend.find("Alert", id).getAttribute("CloseNote"));
        }
    }

    /** PM3001 for a code of the wrong kind when adding a coordinator, on the Check button and on ML4000; PM8017 for an empty name. */
    @Test
    public void wrongCodesAndEmptyNameAreRefused() {
        ActivityCoordinatorList list = coordinatorList().get();
        // With the camera kind (1), the "A" code is refused and no screen other than the scanner
        // starts.
        addScan(list, 1, "A00124B0001A1C009");
        assertEquals(code("PM3001"), latestDialogText());
        assertEquals(new ArrayList<String>(), started(list));

        // The same code is accepted for the sensor kind (0), so which prefixes are accepted
        // depends on the kind picked.
        addScan(list, 0, "A00124B0001A1C009");
        ActivityCoordinatorEdit edit = next(list, ActivityCoordinatorEdit.class).get();
        // A name of one space counts as empty. PM8017's {0} is filled with PL1005's text, and the
        // editor stays open.
        field(edit, "PL1005").setText(" ");
        click(edit, R.id.btnSave);
        assertEquals(code("PM8017").replace("{0}", code("PL1005")), latestDialogText());
        assertFalse(edit.isFinishing());

        // main still works here, although the test opened other screens after registering.
        click(main, R.id.btnCheck);
        scan(main, "B1001");
        assertEquals(code("PM3001"), latestDialogText());
        click(main, R.id.btnAlerts);
        scan(main, "R00124B0001A1B001");
        assertEquals(code("PM3001"), latestDialogText());
        assertEquals(new ArrayList<String>(), started(main));
        // No refused scan and no rejected save sent an AddCoordinator call.
        assertFalse(backend.calls().contains("AddCoordinator"));
    }
}
