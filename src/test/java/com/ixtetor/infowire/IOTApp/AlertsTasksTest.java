/*
 * Robolectric tests that drive the app's screens against the backend object. Each test registers a
 * phone, walks real Activities through clicks, scans and menu codes, then checks both what the
 * screens show and the attributes the backend stored. Screen hops go through the private helpers:
 * open builds the next started Activity and lets its calls finish. When a child screen's result
 * matters, the request Intent is peeked before open so that returnResult can pair it with the
 * child. Texts are compared through code(...) with string-table codes, and form rows are addressed
 * by index into tableView.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsData;
import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeList;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityCapturePicture;
import com.ixtetor.infowire.IOTApp.activities.ActivityClientsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityCloseVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityComboBox;
import com.ixtetor.infowire.IOTApp.activities.ActivityCreateTask;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivityPicsList;
import com.ixtetor.infowire.IOTApp.activities.ActivitySitesList;
import com.ixtetor.infowire.IOTApp.activities.ActivityTaskData;
import com.ixtetor.infowire.IOTApp.activities.ActivityTaskList;
import com.ixtetor.infowire.IOTApp.activities.ActivityUploadPictures;
import com.ixtetor.infowire.IOTApp.model.Visit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Issue 9: alerts (job 25) and tasks (jobs 31-33). */
public class AlertsTasksTest extends AppTestBase {

    /** Job 25 without a visit: a client's alerts (select-all with a search) and a scanned checkpoint's (detail screen). */
    @Test
    public void seeAndCloseAlertsWithoutVisit() throws Exception {
        // Every test starts from a registered phone; this id is the PhoneId carried by the task
        // info page URL in browseTasks.
        ActivityMain main = registerPhone("12345678", "secret12");
        click(main, R.id.btnClient);
        ActivityClientsList clients = open(main, ActivityClientsList.class);
        assertEquals("Acme Foods", title(row(clients, 0)));
        row(clients, 0).findViewById(R.id.chevron).performClick();
        ActivityAlertsList alerts = open(clients, ActivityAlertsList.class);
        assertEquals(3, rows(alerts));
        // The client has three open alerts and none are selected, so Close starts disabled.
        assertFalse(alerts.findViewById(R.id.btnClose).isEnabled());
        // Search waits until two rows remain; the backend checks below show these are alerts 601
        // and 602.
        search(alerts, "Door", 2);
        // Select-all takes only the filtered rows: after closing, 603 is still Open.
        alerts.findViewById(R.id.chkSelectAll).performClick();
        assertTrue(alerts.findViewById(R.id.btnClose).isEnabled());
        // Closing as a false alarm stores Status F, and the spinner position is stored as
        // CloseValue, so 3 gives "3"; the detail close below, not a false alarm, gives C.
        closeDialog(alerts, R.id.btnClose, "Door checked", 3, true);
        assertTrue(alerts.isFinishing());
        for (String id : new String[] {"601", "602"}) {
            assertEquals("F", backend.find("Alert", id).getAttribute("Status"));
            assertEquals("Door checked", backend.find("Alert", id).getAttribute("CloseNote"));
            assertEquals("3", backend.find("Alert", id).getAttribute("CloseValue"));
        }
        assertEquals("Open", backend.find("Alert", "603").getAttribute("Status"));
        // The clients list is still open underneath, so its chevron reopens the alerts, now
        // showing only the remaining one.
        row(clients, 0).findViewById(R.id.chevron).performClick();
        alerts = open(clients, ActivityAlertsList.class);
        assertEquals(1, rows(alerts));
        assertEquals("Cold room camera", title(row(alerts, 0)));

        click(main, R.id.btnBarcode);
        // A checkpoint barcode opens the alerts of that checkpoint alone.
        scan(main, "C00124b0001a1d002");
        alerts = open(main, ActivityAlertsList.class);
        assertEquals(1, rows(alerts));
        View row = row(alerts, 0);
        // Tapping the row body selects the alert: its image shows and Close is enabled without
        // select-all.
        row.findViewById(R.id.itemContainer).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
        assertTrue(alerts.findViewById(R.id.btnClose).isEnabled());
        row.findViewById(R.id.chevron).performClick();
        // peekNextStartedActivity leaves the Intent queued, so open can still build the detail
        // screen while request is kept to pair with its result.
        Intent request = shadowOf(alerts).peekNextStartedActivity();
        ActivityAlertsData data = open(alerts, ActivityAlertsData.class);
        closeDialog(data, R.id.btnClose, "Camera ok", 1, false);
        // Once the detail screen's result is handed back, the list drops the closed alert.
        returnResult(alerts, data, request);
        assertEquals(0, rows(alerts));
        assertEquals("C", backend.find("Alert", "603").getAttribute("Status"));
        assertEquals("Camera ok", backend.find("Alert", "603").getAttribute("CloseNote"));
        assertEquals("1", backend.find("Alert", "603").getAttribute("CloseValue"));
    }

    /** Job 25 in an open visit: alerts are marked in the visit (PM8032) and sent at close; a foreign checkpoint gives PM8004. */
    @Test
    public void alertsInOpenVisitAreSentAtClose() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        click(main, R.id.btnBarcode);
        // A scan with tasks waiting asks PM9104; the negative button opens the visit without a
        // task.
        scan(main, "B2001");
        open(main, ActivityBarcodeVisit.class);
        assertEquals(code("PM9104"), latestDialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The visit id is captured now, to check that the alert closed later carries it.
        String visitId = String.valueOf(Visit.current().visitId);
        resume();
        // The alerts label has no space before the count, unlike the tasks label checked in
        // browseTasks.
        assertEquals(code("AD4018") + "(1)", text(main, R.id.btnAlerts));
        click(main, R.id.btnAlerts);
        ActivityAlertsList alerts = open(main, ActivityAlertsList.class);
        assertEquals("Lobby smoke", title(row(alerts, 0)));
        row(alerts, 0).findViewById(R.id.itemContainer).performClick();
        // Inside a visit the close is only recorded: PM8032 shows and the backend alert stays
        // Open.
        closeDialog(alerts, R.id.btnClose, "Smoke test", 2, false);
        assertEquals(code("PM8032"), latestDialogText());
        assertEquals("Open", backend.find("Alert", "604").getAttribute("Status"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alerts.isFinishing());

        click(main, R.id.btnBarcode);
        // This checkpoint lies outside the visit, so the alerts screen shows PM8004 and finishes
        // on OK.
        scan(main, "C00124B0001A1D001");
        ActivityAlertsList other = open(main, ActivityAlertsList.class);
        assertEquals(code("PM8004"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());

        resume();
        // The marked alert no longer counts as pending in the visit.
        assertEquals(code("AD4018") + "(0)", text(main, R.id.btnAlerts));
        click(main, R.id.btnCloseVisit);
        // Closing the visit sends the marked alert with it: the backend gets the note, value and
        // visit id, and no separate CloseAlerts call.
        click(open(main, ActivityCloseVisit.class), R.id.btnClose);
        Element alert = backend.find("Alert", "604");
        assertEquals("C", alert.getAttribute("Status"));
        assertEquals("Smoke test", alert.getAttribute("CloseNote"));
        assertEquals("2", alert.getAttribute("CloseValue"));
        assertEquals(visitId, alert.getAttribute("VisitId"));
        assertFalse(backend.calls().contains("CloseAlerts"));
    }

    /** Job 31: the Tasks button lists the phone's tasks (with search); a task shows its fields, groups and info page. */
    @Test
    public void browseTasks() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // Main's tasks label counts the phone's two tasks, with a space before the parentheses.
        assertEquals(code("AD1040") + " (2)", text(main, R.id.btnTasks));
        click(main, R.id.btnTasks);
        ActivityTaskList list = open(main, ActivityTaskList.class);
        assertEquals(2, rows(list));
        // The filter ignores case: "LOBBY" matches "Lobby check".
        search(list, "LOBBY", 1);
        assertEquals("Lobby check", title(row(list, 0)));
        // An empty search brings both rows back before the first row is opened.
        search(list, "", 2);
        row(list, 0).findViewById(R.id.itemContainer).performClick();
        ActivityTaskData data = open(list, ActivityTaskData.class);
        ViewGroup table = (ViewGroup) data.findViewById(R.id.tableView);
        // These are the first seven table rows in order; dates appear in the server's format as
        // received.
        String[] shown = {"1", "Quarterly inspection", "Inspection", "Fire extinguisher", "2025-06-01T08:00:00", "2025-06-30T17:00:00",
                "Check all extinguishers of the warehouse"};
        for (int i = 0; i < shown.length; i++)
            assertEquals(shown[i], ((TextView) table.getChildAt(i).findViewById(R.id.subtitle)).getText().toString());
        // Rows 7 and 8 show their lists in a dialog, with names joined by CRLF.
        tapRow(data, R.id.tableView, 7);
        assertEquals("Acme Foods", latestDialogText());
        tapRow(data, R.id.tableView, 8);
        assertEquals("Dana Levi\r\nEli Cohen", latestDialogText());
        // Row 9 starts an Intent whose URL carries the phone id, the phone's Token as UserId, a
        // quoted ScreenName and the task id.
        tapRow(data, R.id.tableView, 9);
        assertEquals(backend.url("/wap") + "?PhoneId=12345678&UserId=" + backend.find("Phone", "12345678").getAttribute("Token")
                + "&ScreenName=\"Task_Data\"&TaskId=1", shadowOf(data).getNextStartedActivity().getDataString());
        assertTrue(backend.calls().contains("GetTasks"));
    }

    /** Job 32 from the task's details: NV5007 opens the task's clients (here straight to its barcodes), a scan opens the visit for the task. */
    @Test
    public void startWorkOnTask() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        click(main, R.id.btnTasks);
        ActivityTaskList list = open(main, ActivityTaskList.class);
        row(list, 0).findViewById(R.id.itemContainer).performClick();
        ActivityTaskData data = open(list, ActivityTaskData.class);
        // Row 2 of the second table starts work on the task through its clients; the clients list
        // itself opens the barcodes screen, and the task id travels along in TASK_ID.
        tapRow(data, R.id.tableView2, 2);
        ActivityClientsList clients = open(data, ActivityClientsList.class);
        ActivityBarcodeList barcodes = open(clients, ActivityBarcodeList.class);
        assertEquals(1, barcodes.getIntent().getIntExtra("TASK_ID", 0));
        assertEquals("Acme Foods - Main Warehouse", text(barcodes, R.id.txtClientAndSite));
        assertEquals(2, rows(barcodes));

        // a task whose one client has no sites: AD4000, then its clients list closes
        backend.find("Task", "2").setAttribute("ClientIds", "30");
        // With task 2 now pointing at client 30, opening it reaches a client that has no sites.
        row(list, 1).findViewById(R.id.itemContainer).performClick();
        ActivityTaskData data2 = open(list, ActivityTaskData.class);
        tapRow(data2, R.id.tableView2, 2);
        ActivityClientsList noSites = open(data2, ActivityClientsList.class);
        assertEquals(code("AD4000"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(noSites.isFinishing());

        // Row 0 of the second table starts a scan; the visit it opens takes the task from TASK_ID.
        tapRow(data, R.id.tableView2, 0);
        scan(data, "B1001");
        ActivityBarcodeVisit visit = open(data, ActivityBarcodeVisit.class);
        assertEquals(1, visit.getIntent().getIntExtra("TASK_ID", 0));
        // The visit is tied to task 1 both locally, through taskName, and on the backend, through
        // TaskId.
        assertEquals("Quarterly inspection", Visit.current().taskName);
        assertEquals("1", backend.find("Visit", String.valueOf(Visit.current().visitId)).getAttribute("TaskId"));
        assertFalse(backend.calls().contains("GetTasksByBarcode"));
    }

    /** Job 32 from a scan with tasks waiting: PM9104, the user picks the task, and the visit is made for it. */
    @Test
    public void scanWithWaitingTasksPicksOne() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        click(main, R.id.btnBarcode);
        scan(main, "B1001");
        ActivityBarcodeVisit visit = open(main, ActivityBarcodeVisit.class);
        assertEquals(code("PM9104"), latestDialogText());
        // Accepting PM9104 lists only the tasks waiting for this barcode, here one.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent listRequest = shadowOf(visit).peekNextStartedActivity();
        ActivityTaskList list = open(visit, ActivityTaskList.class);
        assertEquals(1, rows(list));
        row(list, 0).findViewById(R.id.itemContainer).performClick();
        Intent dataRequest = shadowOf(list).peekNextStartedActivity();
        ActivityTaskData data = open(list, ActivityTaskData.class);
        tapRow(data, R.id.tableView2, 0);
        // Results go back innermost first, data to list and then list to visit, each paired with
        // the request peeked when that screen was started.
        returnResult(list, data, dataRequest);
        returnResult(visit, list, listRequest);
        assertEquals("Quarterly inspection", Visit.current().taskName);
        assertEquals("1", backend.find("Visit", String.valueOf(Visit.current().visitId)).getAttribute("TaskId"));
    }

    /** Job 33: menu NV5013 in the sites list, all fields and a picture, then the backend holds the task and Main counts it. */
    @Test
    public void createTask() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        ActivityCreateTask create = openCreateTask(main);
        // Row 0 starts filled with the client whose sites list opened the form.
        assertEquals("Acme Foods", ((TextView) rowOf(create, 0).findViewById(R.id.subtitle)).getText().toString());
        choose(create, 2, "Technicians");
        // Row 3 is the start date; DatePickerDialog months are zero-based, so the 6 set next
        // becomes month 07 in the FromDate asserted below.
        tapRow(create, R.id.tableView, 3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 6, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(create, R.id.tableView, 4);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the end date is set, so ToDate is checked up to the date alone.
        tapRow(create, R.id.tableView, 5);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 6, 3);
        press(DialogInterface.BUTTON_POSITIVE);
        choose(create, 7, "Smoke detector");
        // The picture is added before Save, so the form goes through the upload screen first.
        addPicture(create);
        fill(create, "Detector retest", "12", "Retest after repair");
        Intent request = shadowOf(create).peekNextStartedActivity();
        ActivityUploadPictures upload = open(create, ActivityUploadPictures.class);
        // By the time open has settled, the upload screen has already finished.
        assertTrue(upload.isFinishing());
        returnResult(create, upload, request);
        Element task = backend.findBy("Task", "Name", "Detector retest");
        assertEquals("Task " + task.getAttribute("Id") + " created: Detector retest", latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        assertEquals("1", task.getAttribute("UserGroupId"));
        assertEquals("2", task.getAttribute("TemplateId"));
        // No barcode was chosen in row 8, so BarcodeIds is empty; ClientIds is the preset client.
        assertEquals("", task.getAttribute("BarcodeIds"));
        assertEquals("10", task.getAttribute("ClientIds"));
        assertEquals("12", task.getAttribute("Reminder"));
        assertEquals("Retest after repair", task.getAttribute("Description"));
        // Seconds are not pinned, only the chosen date, hour and minute.
        assertTrue(task.getAttribute("FromDate").startsWith("2025-07-01T08:30:"));
        assertTrue(task.getAttribute("ToDate").startsWith("2025-07-03T"));
        // The picture becomes an InfoItem named by NV2503 and its number, pointing at an uploaded
        // Picture of type T.
        Element info = (Element) task.getElementsByTagName("InfoItem").item(0);
        assertEquals(code("NV2503") + " 1", info.getAttribute("Name"));
        assertEquals("T", backend.find("Picture", info.getAttribute("PicId")).getAttribute("UploadType"));
        resume();
        // Resuming Main refreshes its task count to include the new task.
        assertEquals(code("AD1040") + " (3)", text(main, R.id.btnTasks));
    }

    /** Job 33 checks: no name and no group (PM8017), a barcode and a template (NV5020), a failed picture upload (PM9102). */
    @Test
    public void createTaskChecks() throws Exception {
        // Pointing the picture upload URL at a path that takes no uploads makes the last check
        // fail with PM9102.
        backend.find("Env", "1").setAttribute("Pic", backend.url("/no-upload-here"));
        ActivityMain main = registerPhone("12345678", "secret12");
        // Save tapped before the form's data has arrived does nothing
        ActivitySitesList sites = createTaskFromSites(main);
        holdCalls();
        // Uses next(...).get() without settle, unlike open, so the form is built while its data
        // calls are still held.
        ActivityCreateTask create = next(sites, ActivityCreateTask.class).get();
        Dialog shown = ShadowDialog.getLatestDialog();
        click(create, R.id.btnSave);
        // The latest dialog is still the earlier one, so Save showed nothing.
        assertSame(shown, ShadowDialog.getLatestDialog());
        releaseCalls();
        click(create, R.id.btnSave);
        // With nothing chosen, PM8017 has its {0} filled with both missing field names,
        // comma-separated.
        assertEquals(code("PM8017").replace("{0}", code("NV5014") + ", " + code("NV5015")), latestDialogText());
        choose(create, 2, "Installers");
        choose(create, 7, "Fire extinguisher");
        // Choosing both a template in row 7 and a barcode in row 8 is refused with NV5020.
        choose(create, 8, "Extinguisher E1");
        fill(create, "Double choice", "", "");
        click(create, R.id.btnSave);
        assertEquals(code("NV5020"), latestDialogText());
        // The AD4023 option in the barcode list clears the barcode choice, leaving only the
        // template.
        choose(create, 8, code("AD4023"));
        addPicture(create);
        fill(create, "Double choice", "", "");
        Intent request = shadowOf(create).peekNextStartedActivity();
        ActivityUploadPictures upload = open(create, ActivityUploadPictures.class);
        assertTrue(upload.isFinishing());
        returnResult(create, upload, request);
        // The failed upload stops before UploadAndCreateTask, and the backend's task count stays
        // at three.
        assertEquals(code("PM9102"), latestDialogText());
        assertFalse(backend.calls().contains("UploadAndCreateTask"));
        assertEquals(3, backend.all("Task").size());
    }

    // ---- helpers

    /** Builds the screen `from` started and lets its first calls finish. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // Callers that need a screen before its first calls finish use next(...).get() alone, as
        // createTaskChecks does.
        T a = next(from, cls).get();
        settle();
        return a;
    }

    /** Main comes to the front again (its onResume redraws the buttons and asks for the task count). */
    private void resume() {
        // Pausing and then resuming the controller runs Main's onResume again.
        mainController.pause().resume();
        settle();
    }

    private static View row(Activity a, int i) {
        ListView list = (ListView) a.findViewById(R.id.listview);
        // The row is built through the adapter with no recycled view, so it exists without the
        // list being laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static void search(final Activity a, String text, final int expected) throws Exception {
        ((EditText) a.findViewById(R.id.searchBox).findViewById(R.id.quickSearch)).setText(text);
        // Polls the row count, so filtering that completes after setText is waited for.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(a) == expected;
            }
        });
    }

    private static View rowOf(Activity a, int i) {
        // Returns child i of the form table. As used here, 1 is the name, 2 the group, 3 and 4 the
        // start date and time, 5 the end date, 7 the template, 8 the barcode, 9 the reminder and
        // 10 the description.
        return ((ViewGroup) a.findViewById(R.id.tableView)).getChildAt(i);
    }

    /** Close dialog of the alert screens: note, value, false alarm, then OK. */
    private static void closeDialog(Activity a, int button, String note, int value, boolean isFalse) {
        click(a, button);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtNote)).setText(note);
        ((Spinner) d.findViewById(R.id.spnValue)).setSelection(value);
        ((CheckBox) d.findViewById(R.id.chkFalse)).setChecked(isFalse);
        // The value is a spinner position, which CloseValue later holds as text.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Client button, Acme Foods (two sites), then menu NV5013 in the sites list. */
    private static ActivityCreateTask openCreateTask(ActivityMain main) {
        return open(createTaskFromSites(main), ActivityCreateTask.class);
    }

    /** The first client's sites list, where menu NV5013 has just started the task form. */
    private static ActivitySitesList createTaskFromSites(ActivityMain main) {
        click(main, R.id.btnClient);
        ActivityClientsList clients = open(main, ActivityClientsList.class);
        row(clients, 0).findViewById(R.id.itemContainer).performClick();
        ActivitySitesList sites = open(clients, ActivitySitesList.class);
        // The menu item is found by its string-table code.
        menu(sites, "NV5013");
        return sites;
    }

    /** Taps row i of the task form, picks the option in ActivityComboBox and hands the choice back. */
    private static void choose(Activity a, int i, String option) {
        tapRow(a, R.id.tableView, i);
        Intent request = shadowOf(a).peekNextStartedActivity();
        ActivityComboBox combo = open(a, ActivityComboBox.class);
        ViewGroup table = (ViewGroup) combo.findViewById(R.id.tableView);
        // Rows are matched by title text, and each match is clicked.
        for (int r = 0; r < table.getChildCount(); r++)
            if (title(table.getChildAt(r)).equals(option))
                table.getChildAt(r).performClick();
        // Hands the picked option back with the request peeked before the combo opened.
        returnResult(a, combo, request);
    }

    /** Name, reminder and description, then Save. */
    private static void fill(Activity a, String name, String reminder, String description) {
        ((EditText) rowOf(a, 1).findViewById(R.id.textBox)).setText(name);
        ((EditText) rowOf(a, 9).findViewById(R.id.textBox)).setText(reminder);
        ((EditText) rowOf(a, 10).findViewById(R.id.textBox)).setText(description);
        // Rows 1, 9 and 10 are the text rows, and Save follows at once.
        click(a, R.id.btnSave);
    }

    /** Menu NV5018, then a new picture taken with the camera app. */
    private static void addPicture(Activity create) throws Exception {
        menu(create, "NV5018");
        ActivityPicsList pics = open(create, ActivityPicsList.class);
        click(pics, R.id.btnNew);
        Intent request = shadowOf(pics).peekNextStartedActivity();
        ActivityCapturePicture capture = open(pics, ActivityCapturePicture.class);
        // getNextStartedActivity consumes the camera Intent, which then serves as the request its
        // result answers.
        Intent camera = shadowOf(capture).getNextStartedActivity();
        // The JPEG is written before the camera result arrives, as tempinfowire.jpg in the app's
        // external files directory.
        FileOutputStream out = new FileOutputStream(new File(capture.getExternalFilesDir(null), "tempinfowire.jpg"));
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        returnResult(pics, capture, request);
        // The new picture shows as one row in the pictures list.
        assertEquals(1, ((ViewGroup) pics.findViewById(R.id.tableView)).getChildCount());
    }
}
