/*
 * Drives the barcode actions of an open visit through the real screens: loading a barcode's last
 * visit, resetting its answers, adding a scanned serial, replacing a serial, and moving a barcode
 * to another client's site. Helpers open a visit from Main with the button and a scan, save a
 * value, close the visit and read texts off the screen, while the backend double records the calls
 * and rows the assertions check. Adds and replacements reach the backend only when the visit is
 * closed from Main, so those tests close it before looking at backend rows. The move is checked at
 * once.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixtetor.infowire.IOTApp.activities.ActivityAddBarcode;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityCloseVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivityMoveBarcode;
import com.ixtetor.infowire.IOTApp.activities.ActivityReplaceBarcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Visit;

import org.junit.Test;
import org.w3c.dom.Element;

/** Issue 7, second half: last visit, reset, add, replace and move of a barcode in an open visit. */
public class QualityBarcodeTest extends AppTestBase {

    /** Every text the screen shows, joined with "|". */
    private static String shown(View v) {
        // TextView also covers its subclasses, such as buttons and edit fields, so their texts
        // appear too. Each text ends with "|", so a check can match a whole text.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        // The loop condition tests the type, so a view that is neither a text nor a group adds
        // nothing. Children are visited depth first, in order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Back on Main, as when the screens above it close. */
    private static void resume(Activity main) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming makes Main run its resume path again, as it does when a screen
        // above it finishes.
        i.callActivityOnPause(main);
        i.callActivityOnResume(main);
        settle();
    }

    /** Opens a visit as a user does: Barcode button, the scan, a default visit; returns the barcode's screen. */
    private static ActivityBarcodeVisit openVisit(ActivityMain main, String scan) {
        click(main, R.id.btnBarcode);
        scan(main, scan);
        ActivityBarcodeVisit screen = next(main, ActivityBarcodeVisit.class).get();
        settle();
        // The offer is answered only when its text is the latest dialog text, and the negative
        // button opens the visit without a task.
        if (code("PM9104").equals(latestDialogText()))
            press(AlertDialog.BUTTON_NEGATIVE);
        // Every caller relies on a visit being open from this point on.
        assertTrue(Visit.hasOpenVisit());
        return screen;
    }

    /** Opens a visit of the Lobby extinguisher (client 20, no mandatory barcode or signature) and saves its value. */
    private static void openLobbyVisit(ActivityMain main) {
        ActivityBarcodeVisit screen = openVisit(main, "B2001");
        // A value is saved before Main's visit actions are used, so the visit has a reported
        // barcode.
        type(screen, R.id.textBox, "8");
        click(screen, R.id.btnSave);
        resume(main);
    }

    /** Closes the visit from Main; returns the server's result texts. */
    private static String closeVisit(ActivityMain main) {
        click(main, R.id.btnCloseVisit);
        click(next(main, ActivityCloseVisit.class).get(), R.id.btnClose);
        // The text is read before the dialog is dismissed, because pressing the button closes it.
        String result = latestDialogText();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Visit.hasOpenVisit());
        return result;
    }

    /**
     * Picks the last-visit menu item and confirms its prompt. The result dialog stays open so the
     * caller can check it.
     */
    private static void loadLastVisit(ActivityBarcodeVisit screen) {
        menu(screen, "AD4003");
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Job 18: AD4003 loads the barcode's answers from its last visit (visit 5000 in the seed). */
    @Test
    public void loadLastVisitAnswers() {
        ActivityBarcodeVisit screen = openVisit(registerPhone("12345678", "secret12"), "B1001");
        loadLastVisit(screen);
        assertEquals(code("PM8019"), latestDialogText());
        assertTrue(backend.calls().contains("GetLastVisit"));
        // The value and the counts "5 / 8", "1 / 3" and "1 / 20" all come from seed visit 5000.
        assertEquals("12.5", text(screen, R.id.textBox));
        String rows = shown(screen.getWindow().getDecorView());
        assertTrue(rows, rows.contains("01/05/25|") && rows.contains("5 / 8|") && rows.contains("1 / 3|") && rows.contains("1 / 20|"));
        // Message 2 from the last visit is selected again.
        assertTrue(screen.barcodeData.selectedMessages.containsKey(2));
    }

    /** Job 19: AD4024 clears the barcode's answers, saves the visit and closes the screen. */
    @Test
    public void resetBarcodeAnswers() throws Exception {
        ActivityBarcodeVisit screen = openVisit(registerPhone("12345678", "secret12"), "B1001");
        loadLastVisit(screen);
        // Dismisses the result dialog that loadLastVisit left open, before the next menu item is
        // used.
        press(AlertDialog.BUTTON_POSITIVE);
        menu(screen, "AD4024");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // The visit is read back from storage, so the assertions see what was saved and not only
        // the screen's copy in memory.
        BarcodeData saved = Visit.loadFromStorage().getBarcodeDataByBarcode(screen.barcode);
        assertNull(saved.currentValue);
        assertFalse(saved.anyQuestionAnswered());
        assertTrue(saved.pictures.isEmpty() && saved.selectedMessages.isEmpty());
    }

    /** Job 20: Add barcode with a serial scan; empty name PM8017, known serial PM8031; the server adds it at close. */
    @Test
    public void addSerialBarcode() {
        ActivityMain main = registerPhone("12345678", "secret12");
        openLobbyVisit(main);
        click(main, R.id.btnAddBarcode);
        scan(main, "ZP100SHSSN9001");
        ActivityAddBarcode add = next(main, ActivityAddBarcode.class).get();
        click(add, R.id.btnSave);
        // The message's "{0}" placeholder is filled with the AD1042 label, because saving with an
        // empty name is refused.
        assertEquals(code("PM8017").replace("{0}", code("AD1042")), latestDialogText());
        type(add, R.id.textBox, "Lobby extinguisher 2");
        click(add, R.id.btnSave);
        assertEquals(code("PM8025"), latestDialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        // The serial comes from the scan: "ZP100SHSSN9001" yields serial "SN9001".
        assertEquals("SN9001", Visit.current().addedBarcodes.get(0).SerialId);

        click(main, R.id.btnAddBarcode);
        scan(main, "ZP100SHSSN2001");
        // get() is not needed here, because the known serial SN2001 is rejected with PM8031 as
        // soon as the screen starts.
        next(main, ActivityAddBarcode.class);
        assertEquals(code("PM8031"), latestDialogText());

        // The add reaches the backend only at close, and the close result reports how many were
        // added.
        assertTrue(closeVisit(main).contains("1 barcode(s) added"));
        Element added = backend.findBy("Barcode", "Serial", "SN9001");
        assertEquals("Lobby extinguisher 2", added.getAttribute("Name"));
        assertEquals("1", added.getAttribute("TemplateId"));
        // The new barcode takes the open visit's site, 201, the same site the move test expects
        // for the Lobby.
        assertEquals("201", added.getAttribute("SiteId"));
    }

    /** Job 21: AD4017 and a scan of the new serial replace the barcode's serial at close; a non-serial scan gives PM3001. */
    @Test
    public void replaceBarcode() {
        ActivityMain main = registerPhone("12345678", "secret12");
        ActivityBarcodeVisit screen = openVisit(main, "ZP100SHSSN2001");
        menu(screen, "AD4017");
        ActivityReplaceBarcode replace = next(screen, ActivityReplaceBarcode.class).get();
        // Save starts a scan for the new serial. "B1002" is a normal code, not a serial, so PM3001
        // rejects it.
        click(replace, R.id.btnSave);
        scan(replace, "B1002");
        assertEquals(code("PM3001"), latestDialogText());
        press(AlertDialog.BUTTON_POSITIVE);

        click(replace, R.id.btnSave);
        scan(replace, "ZP100SHSSN9002");
        // Confirms the scanned replacement, which is followed by the PM8026 notice.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(code("PM8026"), latestDialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // After the notice, the screen starts Main.
        assertEquals(ActivityMain.class.getName(), shadowOf(replace).getNextStartedActivity().getComponent().getClassName());

        resume(main);
        assertTrue(closeVisit(main).contains("1 barcode(s) replaced"));
        // Barcode 2001 holds the new serial only once the visit is closed.
        assertEquals("SN9002", backend.find("Barcode", "2001").getAttribute("Serial"));
    }

    /** Job 22: NV5009 lists the other clients' sites; a client with one site moves the barcode there at once. */
    @Test
    public void moveBarcode() {
        ActivityBarcodeVisit screen = openVisit(registerPhone("12345678", "secret12"), "ZP100SHSSN1001");
        menu(screen, "NV5009");
        ActivityMoveBarcode move = next(screen, ActivityMoveBarcode.class).get();
        settle();
        ListView list = (ListView) move.findViewById(R.id.listview);
        View row = null;
        // Rows are built from the adapter rather than the on-screen list, and the loop stops at
        // the first row that shows the client.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row = list.getAdapter().getView(i, null, list);
            if (shown(row).contains("Blue Harbor Hotel|"))
                break;
        }
        // The tap goes to the row's item container, the view the screen reacts to, not to the row
        // itself.
        row.findViewById(R.id.itemContainer).performClick();
        settle();
        // Blue Harbor Hotel has a single site, so the move happens without a site list.
        assertEquals("Barcode Extinguisher E1 moved to Lobby", latestDialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(move.isFinishing());
        assertEquals("201", backend.find("Barcode", "1001").getAttribute("SiteId"));
        // The backend move record carries the id of the visit that is still open in the app.
        assertEquals(String.valueOf(Visit.current().visitId), backend.findBy("Move", "BarcodeId", "1001").getAttribute("VisitId"));
    }
}
