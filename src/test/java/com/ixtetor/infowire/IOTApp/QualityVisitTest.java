/*
 * Walks the visit flow through the real activities: browsing clients, sites and barcodes with
 * their filters, opening a maps app for a client, starting a visit from a scan and reporting a
 * value, answering every audit question type, and picking admin messages. Lists are read through
 * their adapters and matched by row title, and because filtering runs off the main thread, the
 * rows helper polls until the expected titles appear. Screens opened on top are reached through
 * next(), and the test pauses and resumes the screen below so its refresh on return runs as it
 * would on a device. Each test checks both the screen and the stored result, meaning the backend
 * double's rows and calls and the visit read back from visit.dat.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.activities.ActivityAudit;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeList;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeMoreInfo;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeScale;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityClientsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityComboBox;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivityMessages;
import com.ixtetor.infowire.IOTApp.activities.ActivitySitesList;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.MessageAnswer;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Issue 7, jobs 12-16: browse clients, navigate, start a visit and report, audit questions, admin messages. */
public class QualityVisitTest extends AppTestBase {

    /** Barcode button, scan, and the visit screen; a task offer (PM9104) is answered "without task" (AD9111). */
    protected static ActivityController<ActivityBarcodeVisit> startVisit(ActivityMain main, String scanned) {
        click(main, R.id.btnBarcode);
        scan(main, scanned);
        ActivityController<ActivityBarcodeVisit> visit = next(main, ActivityBarcodeVisit.class);
        settle();
        // Besides the text, the dialog must still be showing, so an offer dismissed in an earlier
        // step is not pressed again.
        if (code("PM9104").equals(latestDialogText()) && ShadowDialog.getLatestDialog().isShowing())
            press(DialogInterface.BUTTON_NEGATIVE);
        return visit;
    }

    /** Starts a visit on barcode 1001 (client 10) from the main screen. */
    protected static ActivityController<ActivityBarcodeVisit> startVisitOn1001(ActivityMain main) {
        return startVisit(main, "B1001");
    }

    /** The row views the list's adapter gives, as the list shows them. */
    private static List<View> listRows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.listview);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        // getView with a null convert view builds a fresh row for each position, so the rows
        // reflect the adapter's current data even if the ListView has not laid them out.
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /**
     * Returns the titles of the adapter's rows in order. A row without a title view counts as "",
     * so the list size still matches the adapter's count.
     */
    private static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<String>();
        for (View row : listRows(a)) {
            TextView t = (TextView) row.findViewById(R.id.title);
            titles.add(t == null ? "" : t.getText().toString());
        }
        return titles;
    }

    /** Waits for the list (filtered off the main thread) to show these titles. */
    private static void rows(final Activity a, String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        try {
            // Polls the titles until they equal the expected list.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return titles(a).equals(want);
                }
            });
        } catch (AssertionError e) {
            // If waiting gives up with an AssertionError, the comparison runs once more so the
            // failure shows both the expected and the actual lists.
            assertEquals(want, titles(a));
        }
    }

    /**
     * Returns the first row whose title matches exactly, and throws an AssertionError naming the
     * title when none does. Unlike titles(), it expects every row to have a title view.
     */
    private static View listRow(Activity a, String title) {
        for (View row : listRows(a))
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title))
                return row;
        throw new AssertionError("no row " + title);
    }

    /**
     * Taps the named row's item container, then calls settle() before the caller checks the
     * outcome.
     */
    private static void tapListRow(Activity a, String title) {
        listRow(a, title).findViewById(R.id.itemContainer).performClick();
        settle();
    }

    /** Main's Client button: the clients list with all three seed clients. */
    private static ActivityClientsList openClients(ActivityMain main) throws Exception {
        click(main, R.id.btnClient);
        ActivityClientsList clients = next(main, ActivityClientsList.class).get();
        settle();
        // The rows check fails unless all three seed clients appear in this order.
        rows(clients, "Acme Foods", "Blue Harbor Hotel", "Cedar School");
        return clients;
    }

    /** Job 12: clients (search, only with alerts, AD4000) → sites → the site's barcodes; with a visit, its barcodes and filters. */
    @Test
    public void browseClientsSitesAndBarcodes() throws Exception {
        ActivityClientsList clients = openClients(registerPhone("12345678", "secret12"));
        // The count column shows 3 for Acme Foods.
        assertEquals("3", text(listRow(clients, "Acme Foods"), R.id.itemCount));
        // The search is expected to ignore case, so "HARBOR" keeps only Blue Harbor Hotel.
        type(clients, R.id.quickSearch, "HARBOR");
        rows(clients, "Blue Harbor Hotel");
        // The search is cleared before the checkbox is used, so only one filter is active at a
        // time.
        type(clients, R.id.quickSearch, "");
        click(clients, R.id.chkOnlyWithAlerts);
        // With the alerts filter on, Cedar School drops out, and turning the filter off brings all
        // three back.
        rows(clients, "Acme Foods", "Blue Harbor Hotel");
        click(clients, R.id.chkOnlyWithAlerts);
        rows(clients, "Acme Foods", "Blue Harbor Hotel", "Cedar School");
        tapListRow(clients, "Cedar School");
        // Tapping Cedar School opens no list and shows the AD4000 message instead.
        assertEquals(code("AD4000"), latestDialogText());

        tapListRow(clients, "Acme Foods");
        ActivitySitesList sites = next(clients, ActivitySitesList.class).get();
        rows(sites, "Main Warehouse", "Cold Store");
        tapListRow(sites, "Main Warehouse");
        ActivityController<ActivityBarcodeList> listC = next(sites, ActivityBarcodeList.class);
        ActivityBarcodeList list = listC.get();
        settle();
        rows(list, "Extinguisher E1", "Extinguisher E2");
        assertEquals("Acme Foods - Main Warehouse", text(list, R.id.txtClientAndSite));
        // Without an open visit, the value filter is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.layoutFilterValue).getVisibility());

        // a tapped barcode starts the visit; reported, the list shows the visit's barcodes
        tapListRow(list, "Extinguisher E2");
        // The list is paused while the visit screen is on top, so resuming it later runs its
        // refresh.
        listC.pause();
        ActivityBarcodeVisit visit = next(list, ActivityBarcodeVisit.class).get();
        settle();
        // Declines the task offer shown on the new visit screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        type(visit, R.id.textBox, "12.5");
        click(visit, R.id.btnSave);
        assertTrue(visit.isFinishing());
        listC.resume();
        settle();
        // Both of the site's barcodes stay listed once a visit is open, and E2 shows its saved
        // value.
        rows(list, "Extinguisher E1", "Extinguisher E2");
        assertEquals("12.5", text(listRow(list, "Extinguisher E2"), R.id.itemCount));
        // The value filter appears only while a visit is open.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutFilterValue).getVisibility());
        click(list, R.id.chkOnlyUnreported);
        // "Only unreported" hides E2, which was saved with a value.
        rows(list, "Extinguisher E1");
        click(list, R.id.chkOnlyUnreported);
        // E1's answers reset (AD4024): it has no value, which no value filter matches
        tapListRow(list, "Extinguisher E1");
        menu(next(list, ActivityBarcodeVisit.class).get(), "AD4024");
        press(DialogInterface.BUTTON_POSITIVE);
        ((Spinner) list.findViewById(R.id.spnSign)).setSelection(2);
        type(list, R.id.edtValue, "10");
        rows(list, "Extinguisher E2");
        ((Spinner) list.findViewById(R.id.spnSign)).setSelection(1);
        type(list, R.id.edtValue, "12");
        rows(list);
        // containsAll ignores order and repeats, so it checks only that each call happened.
        assertTrue(backend.calls().containsAll(Arrays.asList("GetClientsWithSites", "GetSiteBarcodes")));
        // Tapping E2 opened a backend visit for barcode 1002, and it stays open because the test
        // never closes it.
        assertEquals("Open", backend.findBy("Visit", "BarcodeId", "1002").getAttribute("Status"));
    }

    /** Job 13: menu NV5033 opens a maps app at the client's coordinates, else its address; with neither, PM9300. */
    @Test
    public void navigateToClient() throws Exception {
        ActivityClientsList clients = openClients(registerPhone("12345678", "secret12"));
        tapListRow(clients, "Acme Foods");
        ActivitySitesList sites = next(clients, ActivitySitesList.class).get();
        // Acme Foods has coordinates, so the maps intent is built from them.
        menu(sites, "NV5033");
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo part is written with six decimals, while the query keeps the coordinates as
        // given: 32.0853 becomes 32.085300 only in the geo part.
        assertEquals("geo:32.085300,34.781800?q=32.0853,34.7818", maps.getDataString());

        // one site without a map: straight to its barcodes, where the client has an address only
        tapListRow(clients, "Blue Harbor Hotel");
        ActivityBarcodeList list = next(clients, ActivityBarcodeList.class).get();
        settle();
        menu(list, "NV5033");
        // Without coordinates, the location is 0,0 and the query is the address. Spaces are
        // encoded as %20, and street and city are joined by "+", which is encoded as %2B.
        assertEquals("geo:0,0?q=5%20Beach%20Street%2BShelbyville", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The backend row is changed between menu uses, and the next use picks it up. An empty
        // city with no coordinates leaves nothing to navigate to.
        backend.find("Client", "20").setAttribute("City", "");
        menu(list, "NV5033");
        assertEquals(code("PM9300") + " Blue Harbor Hotel", latestDialogText());
        // Each NV5033 use makes one GetClientNavigate call, three in all.
        assertEquals(3, Collections.frequency(backend.calls(), "GetClientNavigate"));
    }

    /** Job 14: a scanned barcode starts the visit the backend builds; the value is saved to visit.dat and Main shows the visit. */
    @Test
    public void startVisitAndReportBarcode() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        ActivityBarcodeVisit visit = startVisit(main, "B1002").get();
        // The backend is asked for tasks before the visit data is built.
        assertTrue(backend.calls().indexOf("GetTasksByBarcode") < backend.calls().indexOf("CreateAndDownloadNormalizedData"));
        Element record = backend.findBy("Visit", "BarcodeId", "1002");
        assertEquals("Open", record.getAttribute("Status"));
        assertEquals("10", record.getAttribute("ClientId"));
        // The visit holds all four of client 10's barcodes, not only the scanned one.
        assertEquals(4, Visit.current().barcodes.size());
        // The value box's hint shows the allowed range as min..max.
        assertEquals("0.0..20.0", ((EditText) visit.findViewById(R.id.textBox)).getHint().toString());
        // the scale's intervals, and the barcode's details from its name row
        click(visit, R.id.btnShowScale);
        ActivityBarcodeScale scale = next(visit, ActivityBarcodeScale.class).get();
        // listText joins title, subtitle and count with spaces, so an empty subtitle leaves the
        // double space in "Good  5.0 - 15.0".
        assertTrue(listText(scale, R.id.tableView).contains("Good  5.0 - 15.0"));
        // The second row's count text must carry exactly this ARGB color.
        assertEquals(0xff388e3c, ((TextView) ((ViewGroup) scale.findViewById(R.id.tableView)).getChildAt(1).findViewById(R.id.itemCount)).getCurrentTextColor());
        // Tapping the row titled AD1005 opens the details screen, whose rows include the barcode
        // id.
        tapRow(visit, R.id.tableView, code("AD1005"));
        assertTrue(listText(next(visit, ActivityBarcodeMoreInfo.class).get(), R.id.tableView).contains(code("AD1004") + "  1002"));

        type(visit, R.id.textBox, "25");
        click(visit, R.id.btnSave);
        // 25 is above the maximum of 20, so saving is refused with the range in the message and
        // the screen stays open.
        assertEquals(code("AD1020") + " 0.0..20.0", latestDialogText());
        assertFalse(visit.isFinishing());
        type(visit, R.id.textBox, "12.5");
        click(visit, R.id.btnSave);
        assertTrue(visit.isFinishing());
        assertTrue(Visit.getVisitFile().isFile());

        // the app starts again: the visit comes back from visit.dat and Main shows it
        SharedObjects.init(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        settle();
        // Index 1 of the restored visit's list is barcode 1002, the one just reported.
        BarcodeData reported = Visit.current().barcodes.get(1);
        assertEquals("12.5", reported.currentValue);
        assertTrue(reported.isReported && reported.barcodeUsed);
        // Main shows the backend visit id in the PM8008 text and one reported barcode in the
        // PM8011 text.
        assertEquals(code("PM8008").replace("{0}", record.getAttribute("Id")), text(main, R.id.txtViewVersion));
        assertEquals(code("PM8011").replace("{0}", "1"), text(main, R.id.txtBarcodesCount));
        assertTrue(main.findViewById(R.id.btnSites).isShown());

        // a barcode of another client is not in this visit
        ActivityBarcodeVisit other = startVisit(main, "B2001").get();
        assertEquals(code("PM7000"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(other.isFinishing());
        assertEquals(1, backend.allBy("Visit", "Status", "Open").size());
    }

    /** Job 15: every question type, with a note and a responsibility; a number out of range gives AD1020; a scored barcode's score follows. */
    @Test
    public void answerAuditQuestions() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        ActivityController<ActivityBarcodeVisit> visitC = startVisitOn1001(main);
        ActivityBarcodeVisit visit = visitC.get();
        // The AD1010 row of the second table opens the audit. The visit screen is paused so that
        // its later resume reloads the answers.
        tapRow(visit, R.id.tableView2, code("AD1010"));
        visitC.pause();
        ActivityAudit audit = next(visit, ActivityAudit.class).get();

        // yes/no, with a note and a responsibility
        ((RadioButton) audit.findViewById(R.id.rdbNo)).setChecked(true);
        tapRow(audit, R.id.tableViewOptions, code("AD1017"));
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Blocked by pallets");
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(audit, R.id.tableViewOptions, code("AD9104"));
        // peekNextStartedActivity keeps the request intent before next() takes it, so returnResult
        // can hand the combo's choice back for that request.
        Intent request = shadowOf(audit).peekNextStartedActivity();
        ActivityComboBox combo = next(audit, ActivityComboBox.class).get();
        tapRow(combo, R.id.tableView, "Maintenance");
        returnResult(audit, combo, request);
        click(audit, R.id.btnNext);
        // number in range 0..10
        type(audit, R.id.textBox, "12");
        click(audit, R.id.btnNext);
        // 12 is outside 0..10, so AD1020 is shown and the same question stays on screen.
        assertEquals(code("AD1020"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        type(audit, R.id.textBox, "7");
        click(audit, R.id.btnNext);
        // unlimited number, then free text
        type(audit, R.id.textBox, "3");
        click(audit, R.id.btnNext);
        type(audit, R.id.textBox, "Paint worn");
        click(audit, R.id.btnNext);
        // one choice, then many choices (a catalog choice asks for its quantity)
        tapRow(audit, R.id.tableViewAnswers, "Good");
        // This is a single-choice question, so picking Fair after Good leaves only Fair selected.
        tapRow(audit, R.id.tableViewAnswers, "Fair");
        click(audit, R.id.btnNext);
        tapRow(audit, R.id.tableViewAnswers, "Hose");
        tapRow(audit, R.id.tableViewAnswers, "Gauge");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCatQuantity)).setText("2");
        press(DialogInterface.BUTTON_POSITIVE);
        click(audit, R.id.btnNext);
        // time and date pickers
        click(audit, R.id.edtTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        click(audit, R.id.btnNext);
        click(audit, R.id.edtTime);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month index counts from zero, so index 5 is shown as 06.
        date.updateDate(2025, 5, 30);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("30/06/2025", text(audit, R.id.edtTime));
        // The IP1003 menu item ends the audit and closes its screen.
        menu(audit, "IP1003");
        assertTrue(audit.isFinishing());
        visitC.resume();
        settle();
        // All eight questions are counted as answered.
        assertTrue(listText(visit, R.id.tableView2).contains("8 / 8"));
        // the visit screen saved the answers to visit.dat
        BarcodeData data = Visit.loadFromStorage().barcodes.get(0);
        List<String> answers = new ArrayList<String>();
        for (Question q : data.questions) {
            assertTrue(q.questionDefinition.body, q.isAnswered);
            answers.add(q.answer);
        }
        // The choice questions at indexes 4 and 5 keep an empty answer, and their picks live in
        // choices instead.
        assertEquals(Arrays.asList(code("AD1019"), "7", "3", "Paint worn", "", "", "14:30", "30/06/2025"), answers);
        assertEquals("Blocked by pallets", data.questions.get(0).note);
        // The combo pick is stored as responsibility 1.
        assertEquals(Integer.valueOf(1), data.questions.get(0).responsibility);
        assertTrue(data.questions.get(4).choices.get(1).selected && !data.questions.get(4).choices.get(0).selected);
        // The quantity "2" is kept with two decimals, as "2.00".
        assertEquals("2.00", data.questions.get(5).choices.get(1).catQuantity);
        assertTrue(data.questions.get(5).choices.get(2).selected);

        // a scored barcode: its value is the score of the chosen answers
        ActivityController<ActivityBarcodeVisit> scoredC = startVisit(main, "B1003");
        ActivityBarcodeVisit scored = scoredC.get();
        // A scored barcode takes its value from its answers, so the box and Save stay disabled
        // until an answer is given.
        assertFalse(scored.findViewById(R.id.textBox).isEnabled());
        assertFalse(scored.findViewById(R.id.btnSave).isEnabled());
        tapRow(scored, R.id.tableView2, code("AD1010"));
        scoredC.pause();
        audit = next(scored, ActivityAudit.class).get();
        tapRow(audit, R.id.tableViewAnswers, "Fair");
        click(audit, R.id.btnNext);
        // The chosen answer's score, 50.0, becomes the value of the barcode at index 2 of the
        // visit.
        assertEquals("50.0", Visit.current().barcodes.get(2).currentValue);
        scoredC.resume();
        settle();
        assertEquals("50.0", text(scored, R.id.textBox));
        assertTrue(scored.findViewById(R.id.btnSave).isEnabled());
    }

    /** Job 16: admin messages with note, value, unit and responsibility; a catalog message left without quantity gives NV5028. */
    @Test
    public void pickAdminMessages() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        ActivityController<ActivityBarcodeVisit> visitC = startVisitOn1001(main);
        ActivityBarcodeVisit visit = visitC.get();
        // None of the three messages is picked yet.
        assertTrue(listText(visit, R.id.tableView2).contains("0 / 3"));
        tapRow(visit, R.id.tableView2, code("AD1011"));
        visitC.pause();
        ActivityMessages messages = next(visit, ActivityMessages.class).get();
        rows(messages, "Cabinet door damaged", "Sign missing", "Safety pin replaced");

        // Tapping a row selects the message, and its chevron opens the details dialog.
        tapListRow(messages, "Sign missing");
        listRow(messages, "Sign missing").findViewById(R.id.chevron).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtNote)).setText("Sign fell off");
        ((EditText) d.findViewById(R.id.txtValue)).setText("2");
        ((Spinner) d.findViewById(R.id.spnUnit)).setSelection(1);
        ((Spinner) d.findViewById(R.id.spnResponsibility)).setSelection(2);
        settle();
        press(DialogInterface.BUTTON_POSITIVE);

        // a catalog message asks for its quantity; left empty, it is dropped again
        tapListRow(messages, "Safety pin replaced");
        // A catalog message shows the quantity field.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.layoutCatalogItem).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming without a quantity gives NV5028, and the message is not kept.
        assertEquals(code("NV5028"), latestDialogText());
        // given, it is kept with two decimals and a dot, whatever the phone's language
        Locale phone = Locale.getDefault();
        // German defaults write decimals with a comma, yet the stored quantity must still be
        // "3.00".
        Locale.setDefault(Locale.GERMANY);
        try {
            tapListRow(messages, "Safety pin replaced");
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtCatQuantity)).setText("3");
            press(DialogInterface.BUTTON_POSITIVE);
        } finally {
            // The default is restored in finally so later tests run under the original locale even
            // if a step fails.
            Locale.setDefault(phone);
        }

        // unit and responsibility changed, then Cancel: the answer keeps the earlier ones
        listRow(messages, "Sign missing").findViewById(R.id.chevron).performClick();
        d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.spnUnit)).setSelection(0);
        ((Spinner) d.findViewById(R.id.spnResponsibility)).setSelection(0);
        settle();
        // Cancel discards the spinner changes made in this dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        visitC.resume();
        settle();
        // Two of the three messages are picked: "Sign missing" and the catalog message.
        assertTrue(listText(visit, R.id.tableView2).contains("2 / 3"));
        BarcodeData data = Visit.loadFromStorage().barcodes.get(0);
        // The picked message ids are 2 and 3.
        assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), data.selectedMessages.keySet());
        MessageAnswer ma = data.selectedMessages.get(2);
        // After the cancel, unit 1 and responsibility 2 from the first dialog remain.
        assertEquals(Arrays.asList("Sign fell off", "2", 1, 2), Arrays.<Object>asList(ma.note, ma.value, ma.unitId, ma.responsibility));
        assertEquals("3.00", data.selectedMessages.get(3).catQty);
    }

    /** The texts of a UITableView's rows (title, subtitle, value), one row a line. */
    private static String listText(Activity a, int table) {
        StringBuilder sb = new StringBuilder();
        ViewGroup t = (ViewGroup) a.findViewById(table);
        // Children without an itemCount view are skipped. Each row adds its title, subtitle and
        // count separated by spaces and ends with a newline.
        for (int i = 0; i < t.getChildCount(); i++)
            if (t.getChildAt(i).findViewById(R.id.itemCount) != null)
                for (int id : new int[] {R.id.title, R.id.subtitle, R.id.itemCount})
                    sb.append(text(t.getChildAt(i), id)).append(id == R.id.itemCount ? '\n' : ' ');
        return sb.toString();
    }

    /**
     * Reads the text of the child TextView with this id. It throws if the id is missing or is not
     * a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
