/*
 * Robolectric tests that drive the app's screens through its setup jobs: refused phone
 * registration, setting a mobile password on an older install, choosing a language, refreshing the
 * string table after an update, saving settings, checking for an app update, switching mode,
 * opening the web portal and showing the task count. Each test opens ActivityMain, moves from
 * screen to screen by typing and clicking, and then checks toasts, dialogs, stored preferences,
 * and the calls and XML records of the backend held by AppTestBase. Small helpers read the rows of
 * a screen's table views. comeBack replays leaving a screen and returning to it. restart replays a
 * new process, so SharedObjects and UserPreferencesManager read their stored state again.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetLanguage;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPassword;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPhoneId;
import com.ixtetor.infowire.IOTApp.activities.ActivitySettings;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.util.List;

/** Issue 6, jobs 2-10: registration errors, legacy password, language, string table, settings, version, mode, portal, tasks. */
public class SetupJobsTest extends AppTestBase {

    /**
     * Rows are the direct children of the table view group, counted from 0. getChildAt gives null
     * past the end, so tests wait for the row count before reading a row.
     */
    private static View row(Activity a, int table, int index) {
        return ((ViewGroup) a.findViewById(table)).getChildAt(index);
    }

    private static int rows(Activity a, int table) {
        return ((ViewGroup) a.findViewById(table)).getChildCount();
    }

    private static String title(Activity a, int table, int index) {
        return ((TextView) row(a, table, index).findViewById(R.id.title)).getText().toString();
    }

    /**
     * A row counts as selected when its chevron is visible; the language and settings screens mark
     * the current choice this way.
     */
    private static boolean checked(Activity a, int table, int index) {
        return row(a, table, index).findViewById(R.id.chevron).getVisibility() == View.VISIBLE;
    }

    /**
     * The checkboxes sit in the rows of tableView2. The settings assertions after a restart tie
     * index 0 to GPS, 1 to camera preview, 2 to camera tweak and 3 to the external scanner.
     */
    private static CheckBox option(Activity a, int index) {
        return (CheckBox) row(a, R.id.tableView2, index).findViewById(R.id.checkBox);
    }

    /** The user leaves the screen for another one and comes back to it. */
    private static void comeBack(Activity a) {
        // The callbacks run in the order of a screen hidden and shown again, so whatever
        // ActivityMain does in onStart or onResume runs again, such as relabelling its buttons or
        // asking for the task count. settle follows so that views are read only after that work.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
        settle();
    }

    /** The app's process starts anew: SharedObjects reads the stored state again and ActivityMain opens. */
    private static ActivityMain restart() throws Exception {
        // init has to come before the activity is built, because ActivityMain reads preferences
        // through SharedObjects; without it the state held in memory from before would be used
        // instead of storage.
        SharedObjects.init(RuntimeEnvironment.getApplication());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        return main;
    }

    /** Job 2 errors: a phone id shorter than 8 gives AN1001 without a call; a wrong password gives PM4000. */
    @Test
    public void registerPhoneRefusesShortIdAndWrongPassword() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        ActivitySetPhoneId screen = next(main, ActivitySetPhoneId.class).get();
        // Seven digits is one short of the minimum of 8, so the save is refused on the phone:
        // AN1001 shows and no AndroidLogin call reaches the backend.
        type(screen, R.id.txtMobileId, "1234567");
        type(screen, R.id.txtPassword, "secret12");
        click(screen, R.id.btnSave);
        assertEquals(code("AN1001"), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.calls().contains("AndroidLogin"));

        // Eight digits passes the local check, so the login call is made. The backend refuses
        // wrong123, and PM4000 arrives only after that call, hence waitUntil.
        type(screen, R.id.txtMobileId, "12345678");
        type(screen, R.id.txtPassword, "wrong123");
        click(screen, R.id.btnSave);
        waitUntil(() -> code("PM4000").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.calls().contains("AndroidLogin"));
        // After the refusal the screen stays open with Save enabled for another try, and no mobile
        // token is stored.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());
        assertNull(SharedObjects.getUserPreferences().getMobileToken());
        // The backend's phone record keeps its own token; only the app side stays without one.
        assertEquals("TK12345678", backend.find("Phone", "12345678").getAttribute("Token"));
    }

    /** Job 3: a legacy install (plain preferences: phone id, user id, environment; no token) sets its mobile password. */
    @Test
    public void legacyInstallSetsMobilePassword() throws Exception {
        // The name and URLs of Env 1 are copied so that the older preferences point at the backend
        // these tests run against.
        Element env = backend.find("Env", "1");
        // Plain values in INFOWIRE_PREFERENCES, with no token, stand for the older storage. commit
        // writes synchronously, so the restart below can read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("INFOWIRE_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("PREF_PHONEID", "55667788").putString("PREF_USERID", "U55667788")
                .putString("PREF_ENV_ID", "1").putString("PREF_ENV_NAME", env.getAttribute("Name"))
                .putString("PREF_ENV_URLWS", env.getAttribute("WS")).putString("PREF_ENV_URLWAP", env.getAttribute("Wap"))
                .putString("PREF_ENV_UPLOADPICS", env.getAttribute("Pic")).commit();
        // without a network the check fails (PM8023) and Main closes; the next start checks again
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be given back after the offline start.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ActivityMain offline = restart();
        // Confirming PM8023 closes Main, and AndroidHasPassword is never called while offline.
        assertEquals(code("PM8023"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());
        assertFalse(backend.calls().contains("AndroidHasPassword"));
        shadowOf(network).setActiveNetworkInfo(connected);
        final ActivityMain main = restart();
        // (the system's permission requests of these starts are passed over)
        waitUntil(() -> {
            // Intents without a component are taken off the queue with getNextStartedActivity. The
            // loop ends when the next intent names a component, which leaves the password screen's
            // intent to peek at.
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (next != null && next.getComponent() == null)
                shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        assertTrue(backend.calls().contains("AndroidHasPassword"));
        // Peeked rather than taken, so next can still open the screen and returnResult can later
        // answer this same request.
        Intent request = shadowOf(main).peekNextStartedActivity();
        final ActivitySetPassword screen = next(main, ActivitySetPassword.class).get();
        // The user id comes from the stored PREF_USERID.
        assertEquals("U55667788", text(screen, R.id.txtUserId));

        // Passwords that differ are refused on the phone: the toast shows and AndroidSetPassword
        // is never called.
        type(screen, R.id.txtPassword, "newpass1");
        type(screen, R.id.txtPassword2, "newpass2");
        click(screen, R.id.btnSave);
        assertEquals("Mobile password must be same. Please make sure to repeat the new password", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.calls().contains("AndroidSetPassword"));

        // a password against the policy: its message closes, and the screen stays for another try
        type(screen, R.id.txtPassword, "newpassword");
        type(screen, R.id.txtPassword2, "newpassword");
        click(screen, R.id.btnSave);
        assertTrue(latestDialogText().startsWith("The password does not follow the password policy"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());

        // Matching passwords that the backend accepts finish the screen. The backend stores the
        // password, and its token becomes the app's mobile token.
        type(screen, R.id.txtPassword, "newpass1");
        type(screen, R.id.txtPassword2, "newpass1");
        click(screen, R.id.btnSave);
        waitUntil(() -> screen.isFinishing());
        Element phone = backend.find("Phone", "55667788");
        assertEquals("newpass1", phone.getAttribute("Password"));
        assertEquals(phone.getAttribute("Token"), SharedObjects.getUserPreferences().getMobileToken());
        // Once a token is stored, the older user id is kept as an empty string.
        assertEquals("", SharedObjects.getUserPreferences().getUserId());
        // Main gets the password screen's result and shows the registered state: the Clients label
        // and the Tasks button.
        returnResult(main, screen, request);
        assertEquals(code("PL1001"), text(main, R.id.btnClient));
        assertTrue(main.findViewById(R.id.btnTasks).isShown());
        // A new UserPreferencesManager reads the same token, so the token was written to storage
        // and not only held in memory.
        assertEquals(phone.getAttribute("Token"), new UserPreferencesManager().getMobileToken());
        // started again, the app downloads the table of its language (none stored: -1)
        restart();
        // code now resolves PL1001 against the downloaded English table.
        assertEquals("Clients", code("PL1001"));
    }

    /** Job 4: menu ML1005 lists the backend's languages; tapping Deutsch downloads its table and Main relabels; a language without a table changes nothing. */
    @Test
    public void chooseLanguage() throws Exception {
        // registerPhone returns Main already registered with this id and password.
        ActivityMain main = registerPhone("12345678", "secret12");
        tap(mainMenu(main, "ML1005"));
        Intent request = shadowOf(main).peekNextStartedActivity();
        final ActivitySetLanguage screen = next(main, ActivitySetLanguage.class).get();
        // The languages load in the background; English is row 0 and marked as current, Deutsch is
        // row 1.
        waitUntil(() -> rows(screen, R.id.tableView) == 2);
        assertEquals("English", title(screen, R.id.tableView, 0));
        assertEquals("Deutsch", title(screen, R.id.tableView, 1));
        assertTrue(checked(screen, R.id.tableView, 0));
        assertFalse(checked(screen, R.id.tableView, 1));

        // Tapping Deutsch stores language id 1001 both on the phone and on the backend's phone
        // record, then closes the screen.
        row(screen, R.id.tableView, 1).performClick();
        waitUntil(() -> screen.isFinishing());
        assertEquals(1001, SharedObjects.getUserPreferences().getActiveLanguageId());
        assertEquals("1001", backend.find("Phone", "12345678").getAttribute("LanguageId"));
        returnResult(main, screen, request);
        // Main relabels only when it resumes, so the German labels are read after comeBack.
        comeBack(main);
        assertEquals("Kunden", text(main, R.id.btnClient));
        assertEquals("Barcode scannen", text(main, R.id.btnBarcode));

        // a language the server has no table for: the screen closes, and the table in use stays
        Element french = backend.find("Language", "1000").getOwnerDocument().createElement("Language");
        // The new Language 1002 has no Item children, so the backend has no string table for it,
        // and the screen now lists three rows.
        french.setAttribute("Id", "1002");
        french.setAttribute("Name", "Français");
        backend.find("Language", "1000").getParentNode().appendChild(french);
        tap(mainMenu(main, "ML1005"));
        final ActivitySetLanguage again = next(main, ActivitySetLanguage.class).get();
        waitUntil(() -> rows(again, R.id.tableView) == 3);
        row(again, R.id.tableView, 2).performClick();
        waitUntil(() -> again.isFinishing());
        // The stored active language also stays 1001 rather than becoming 1002.
        assertEquals(1001, SharedObjects.getUserPreferences().getActiveLanguageId());
        assertEquals("Kunden", code("PL1001"));
    }

    /** Job 5: a start after an app update (stored sync version differs) downloads the active language's table. */
    @Test
    public void stringTableRefreshAtStartAfterUpdate() throws Exception {
        registerPhone("12345678", "secret12");
        // A PL1001 item is added to the English table (Language 1000), so a download shows up as
        // the new text "Customers".
        Element item = backend.find("Language", "1000").getOwnerDocument().createElement("Item");
        item.setAttribute("Code", "PL1001");
        item.setAttribute("Text", "Customers");
        backend.find("Language", "1000").appendChild(item);
        // A stored sync version of 6.9 differs from the app's 7.0, and that difference triggers
        // the download at start; saveEncrypted writes it so the restart reads it.
        UserPreferencesManager.current().setLastVersionStringtableSync("6.9");
        UserPreferencesManager.current().saveEncrypted();

        // The backend's list of calls only grows, so counting it before a start lets the test look
        // at just the calls that start made.
        int before = backend.calls().size();
        ActivityMain main = restart();
        // The stored version becomes 7.0 once the sync has finished.
        waitUntil(() -> "7.0".equals(UserPreferencesManager.current().getLastVersionStringtableSync()));
        assertTrue(backend.calls().subList(before, backend.calls().size()).contains("GetLanguageStringTable"));
        assertEquals("Customers", code("PL1001"));
        // Main's labels refresh on resume, not when the table arrives.
        comeBack(main);
        assertEquals("Customers", text(main, R.id.btnClient));

        // On the second start the versions match, so no GetLanguageStringTable call is made.
        before = backend.calls().size();
        restart();
        assertFalse(backend.calls().subList(before, backend.calls().size()).contains("GetLanguageStringTable"));
    }

    /** Job 6: menu ML1006; environment, GPS, camera preview and tweak, external scanner and resolution survive a restart. */
    @Test
    public void settingsAreSavedAndKept() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // an external scanner app is installed on the phone
        ResolveInfo scanner = new ResolveInfo();
        // Makes the zxing SCAN intent resolve to an activity, as if a scanner app were installed
        // when the settings screen asks the package manager.
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
        tap(mainMenu(main, "ML1006"));
        final ActivitySettings screen = next(main, ActivitySettings.class).get();
        waitUntil(() -> rows(screen, R.id.tableView) == 2);
        assertEquals("Production", title(screen, R.id.tableView, 0));
        assertEquals("Staging", title(screen, R.id.tableView, 1));
        assertTrue(checked(screen, R.id.tableView, 0));
        // The starting values of preview and tweak are not fixed here, so only their flips are
        // asserted. GPS and the scanner are asserted true afterwards, so one click must turn each
        // of them on.
        boolean preview = option(screen, 1).isChecked(), tweak = option(screen, 2).isChecked();

        // Selects Staging, toggles all four checkboxes and picks the third row of the resolution
        // table.
        row(screen, R.id.tableView, 1).performClick();
        option(screen, 0).performClick();
        option(screen, 1).performClick();
        option(screen, 2).performClick();
        option(screen, 3).performClick();
        row(screen, R.id.tableView3, 2).performClick();
        settle();
        assertTrue(checked(screen, R.id.tableView, 1));
        assertTrue(checked(screen, R.id.tableView3, 2));

        main = restart();
        UserPreferencesManager prefs = UserPreferencesManager.current();
        // The whole of environment 2 is stored, its WS URL included, not only its id.
        assertEquals("2", prefs.getObjEnv().envId);
        assertEquals(backend.find("Env", "2").getAttribute("WS"), prefs.getObjEnv().urlWS);
        assertTrue(prefs.isUseGps());
        assertEquals(!preview, prefs.isUseCameraPreview());
        assertEquals(!tweak, prefs.isUseCameraTweak());
        assertTrue(prefs.isUseExternalBarcodeScanner());
        // The third resolution row (index 2) is stored as resolution 3.
        assertEquals(3, prefs.getPictureResolution());
        // Reopening the screen shows the stored choices: Staging checked, Production not.
        tap(mainMenu(main, "ML1006"));
        final ActivitySettings again = next(main, ActivitySettings.class).get();
        waitUntil(() -> rows(again, R.id.tableView) == 2);
        assertFalse(checked(again, R.id.tableView, 0));
        assertTrue(checked(again, R.id.tableView, 1));
        assertTrue(option(again, 0).isChecked());
        assertEquals(!preview, option(again, 1).isChecked());
        assertTrue(option(again, 3).isChecked());
        assertTrue(checked(again, R.id.tableView3, 2));
    }

    /** Job 7: menu ML1002 compares the backend's version with 7.0: ML2009 when not newer, PM9103 with the version when newer. */
    @Test
    public void checkForAppUpdate() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        tap(mainMenu(main, "ML1002"));
        // The backend's version is not newer than 7.0, so ML2009 shows.
        waitUntil(() -> code("ML2009").equals(latestDialogText()));
        // Raising the first Version element to 7.1 makes it newer; PM9103 shows with its {0}
        // filled in as 7.1.
        backend.all("Version").get(0).setAttribute("Number", "7.1");
        tap(mainMenu(main, "ML1002"));
        waitUntil(() -> code("PM9103").replace("{0}", "7.1").equals(latestDialogText()));
        assertTrue(latestDialogText().contains("7.1"));
    }

    /** Job 8: app option "b" switches between quality and installation from the menu; refused with PM8022 during a visit. */
    @Test
    public void switchModeFromMenu() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // Quality is the mode right after registration.
        assertEquals(ApplicationMode.quality, UserPreferencesManager.current().getApplicationMode());
        // PM8020 switches to installation, and a new UserPreferencesManager reads that mode back
        // from storage.
        tap(mainMenu(main, "PM8020"));
        assertEquals(ApplicationMode.installation, new UserPreferencesManager().getApplicationMode());
        // In installation mode Check shows, Tasks hides and Alerts takes the ML4000 label.
        assertTrue(main.findViewById(R.id.btnCheck).isShown());
        assertFalse(main.findViewById(R.id.btnTasks).isShown());
        assertEquals(code("ML4000"), text(main, R.id.btnAlerts));
        tap(mainMenu(main, "PM8021"));
        assertEquals(ApplicationMode.quality, new UserPreferencesManager().getApplicationMode());
        assertTrue(main.findViewById(R.id.btnTasks).isShown());

        // open a visit: scan barcode 1004
        click(main, R.id.btnBarcode);
        scan(main, "B1004");
        next(main, ActivityBarcodeVisit.class);
        // The visit opens in the background, hence the wait.
        waitUntil(() -> Visit.hasOpenVisit());
        // With a visit open, the switch is refused with PM8022 and the mode stays quality.
        tap(mainMenu(main, "PM8020"));
        assertEquals(code("PM8022"), latestDialogText());
        assertEquals(ApplicationMode.quality, new UserPreferencesManager().getApplicationMode());
    }

    /** Job 9: the Server button opens the web portal with phone id, token and screen name (per mode). */
    @Test
    public void openWebPortal() {
        ActivityMain main = registerPhone("12345678", "secret12");
        // The base is the environment's Wap URL. The phone's token goes in the UserId parameter,
        // and the screen name follows in double quotes.
        String start = backend.find("Env", "1").getAttribute("Wap") + "?PhoneId=12345678&UserId="
                + backend.find("Phone", "12345678").getAttribute("Token") + "&ScreenName=";
        click(main, R.id.btnServer);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(start + "\"Main_Screen\"", web.getData().toString());
        // After switching to installation, the installation Server button sends
        // Main_Screen_Install instead of Main_Screen.
        tap(mainMenu(main, "PM8020"));
        click(main, R.id.btnServerForInstallation);
        assertEquals(start + "\"Main_Screen_Install\"", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /** Job 10: the Tasks button shows the backend's count of this user's open tasks and is disabled at 0. */
    @Test
    public void taskCountOnMainScreen() throws Exception {
        final ActivityMain main = registerPhone("12345678", "secret12");
        // retainAll keeps only elements found in both lists, giving the open tasks of user group
        // 1.
        List<Element> open = backend.allBy("Task", "Status", "Open");
        open.retainAll(backend.allBy("Task", "UserGroupId", "1"));
        waitUntil(() -> text(main, R.id.btnTasks).contains("("));
        // The label is the AD1040 text followed by the count in parentheses, for example "<text>
        // (3)" when three tasks are open.
        assertEquals(code("AD1040") + " (" + open.size() + ")", text(main, R.id.btnTasks));
        assertTrue(main.findViewById(R.id.btnTasks).isEnabled());
        // Closing every one of them on the backend and resuming Main makes it ask again, so the
        // label ends in (0) and the button is disabled.
        for (Element task : open)
            task.setAttribute("Status", "Closed");
        comeBack(main);
        waitUntil(() -> text(main, R.id.btnTasks).endsWith("(0)"));
        assertFalse(main.findViewById(R.id.btnTasks).isEnabled());
    }
}
