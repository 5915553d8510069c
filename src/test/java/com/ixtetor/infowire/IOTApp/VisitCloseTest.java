/*
 * Robolectric tests of the work done inside an open visit: barcode pictures, uploading and
 * deleting local pictures, closing and its checks, the signature pad, uploading a draft,
 * cancelling, and mailing a failed close. Each test registers the phone and opens a visit by
 * typing a code into the zxing CaptureActivity. It then drives the visit's screens and checks
 * Visit.current(), the stored visit file and the backend's XML records. Screen results are passed
 * back by hand: done hands a finished screen's intent to the screen that started it, and finished
 * waits for a screen whose work runs in the background. Pictures are blank JPEGs of chosen sizes,
 * and size reads back the decoded width and height to check scaling and turning.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.ixtetor.infowire.IOTApp.activities.ActivityAddBarcode;
import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityAudit;
import com.ixtetor.infowire.IOTApp.activities.ActivityBarcodeVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityCapturePicture;
import com.ixtetor.infowire.IOTApp.activities.ActivityCloseVisit;
import com.ixtetor.infowire.IOTApp.activities.ActivityComboBox;
import com.ixtetor.infowire.IOTApp.activities.ActivityConfirmSignature;
import com.ixtetor.infowire.IOTApp.activities.ActivityDraw;
import com.ixtetor.infowire.IOTApp.activities.ActivityDrawOnPicture;
import com.ixtetor.infowire.IOTApp.activities.ActivityEditPicture;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivityMessages;
import com.ixtetor.infowire.IOTApp.activities.ActivityPicsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityReplaceBarcode;
import com.ixtetor.infowire.IOTApp.activities.ActivitySettings;
import com.ixtetor.infowire.IOTApp.activities.ActivityTaskData;
import com.ixtetor.infowire.IOTApp.activities.ActivityTaskList;
import com.ixtetor.infowire.IOTApp.activities.ActivityUploadPictures;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Visit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Jobs of an open visit: barcode pictures, picture upload and removal, closing, signature, draft, cancel, e-mail. */
public class VisitCloseTest extends AppTestBase {

    /**
     * Job 17: a camera picture at the chosen resolution (640) and a gallery one, edited (note, to-scan, rotate, drawing)
     * and deleted; stored as pic-<uuid>.jpg and in the visit; 20 pictures disable New and Add.
     */
    @Test
    public void barcodePictures() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        tap(mainMenu(main, "ML1006"));
        // The first row of the resolution table is picked; the size checks below show it as 640 on
        // the long side.
        tapRow(next(main, ActivitySettings.class).get(), R.id.tableView3, 0);
        // false opens a plain visit, not a task visit.
        ActivityBarcodeVisit visit = scan(main, "B1001", false);
        tapRow(visit, R.id.tableView2, code("AD1012"));
        ActivityPicsList pics = next(visit, ActivityPicsList.class).get();

        click(pics, R.id.btnNew);
        ActivityCapturePicture capture = next(pics, ActivityCapturePicture.class).get();
        // The capture screen starts the camera as soon as it opens.
        Intent camera = shadowOf(capture).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its picture into the file the FileProvider Uri names
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri belongs to the app's FileProvider, whose authority is the package name
        // plus ".provider".
        assertEquals(capture.getPackageName() + ".provider", output.getAuthority());
        Files.write(new File(capture.getExternalFilesDir(null), output.getLastPathSegment()).toPath(), jpeg(1600, 1200));
        // (this camera hands back the output Uri, which has no file path column)
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(output));
        // done hands the capture screen's result to the list, which adds the picture to barcode
        // 1001.
        done(pics, capture);
        Picture camPic = barcode(1001).pictures.get(0);
        assertTrue(new File(camPic.localFileName).getName().matches("pic-[0-9a-f-]{36}\\.jpg"));
        // The 1600x1200 picture is scaled so its long side is 640, giving 640x480, and is stored
        // turned, 480 wide by 640 high.
        assertEquals("480x640", size(camPic.getPicImage()));

        addFromGallery(pics);
        assertEquals(2, barcode(1001).pictures.size());
        // the gallery's 800x600 is decoded at a quarter of its sides, then turned
        assertEquals("150x200", size(barcode(1001).pictures.get(1).getPicImage()));

        // Row 0 is the camera picture. Tapping the image opens a menu whose first item leads to
        // the drawing screen, and ML1008 there saves the drawing.
        tapRow(pics, R.id.tableView, 0);
        ActivityEditPicture edit = next(pics, ActivityEditPicture.class).get();
        type(edit, R.id.editTextNote, "Front view");
        click(edit, R.id.chkScanPicture);
        click(edit, R.id.imageView1);
        tap(options(edit).getItem(0));
        ActivityDrawOnPicture draw = next(edit, ActivityDrawOnPicture.class).get();
        stroke(draw);
        menu(draw, "ML1008");
        done(edit, draw);
        click(edit, R.id.btnSave);
        done(pics, edit);
        camPic = barcode(1001).pictures.get(0);
        assertEquals("Front view", camPic.note);
        assertTrue(camPic.toScan);
        // After the edit the picture reads 640x480, its sides swapped from the 480x640 it had
        // before.
        assertEquals("640x480", size(camPic.getPicImage()));
        // The list row shows the picture's note as its title.
        assertEquals("Front view", ((TextView) ((ViewGroup) pics.findViewById(R.id.tableView)).getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The path is kept before the delete so the test can check that the file is gone
        // afterwards.
        String galleryFile = barcode(1001).pictures.get(1).localFileName;
        tapRow(pics, R.id.tableView, 1);
        edit = next(pics, ActivityEditPicture.class).get();
        click(edit, R.id.btnDelete);
        done(pics, edit);
        assertEquals(1, barcode(1001).pictures.size());
        assertFalse(new File(galleryFile).exists());

        // One picture is left after the delete, so 19 more make 20, and at 20 both New and Add are
        // disabled.
        for (int i = 1; i < 20; i++)
            addFromGallery(pics);
        assertEquals(20, barcode(1001).pictures.size());
        assertFalse(pics.findViewById(R.id.btnNew).isEnabled());
        assertFalse(pics.findViewById(R.id.btnAdd).isEnabled());
        // loadFromStorage reads the visit file, so all 20 pictures were written to it, not only
        // held in memory.
        assertEquals(20, Visit.loadFromStorage().barcodes.get(0).pictures.size());
    }

    /** Job 23: menu AD9100 uploads the visit's local pictures; the backend keeps them, a refused upload gives PM9102. */
    @Test
    public void uploadPictures() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // Saving B1001 with the value 12 stores its scan image, which becomes the local picture to
        // upload.
        save(scan(main, "B1001", false), "12");
        Picture scanImage = barcode(1001).barcodeScanImage;
        // The bytes and the path are taken before uploading, because a successful upload removes
        // the local file.
        byte[] bytes = scanImage.getPicImage();
        String file = scanImage.localFileName;

        // the backend no longer knows the phone id, so it refuses the upload
        backend.find("Phone", "12345678").setAttribute("Id", "12345679");
        // uploadFromMenu returns the upload screen's result code: 2000 when refused, RESULT_OK
        // when the upload works.
        assertEquals(2000, uploadFromMenu(main));
        assertEquals(code("PM9102"), latestDialogText());
        // After the refusal the picture stays local.
        assertTrue(scanImage.isLocal());

        // Giving the phone its id back lets the second upload go through.
        backend.find("Phone", "12345679").setAttribute("Id", "12345678");
        assertEquals(Activity.RESULT_OK, uploadFromMenu(main));
        // The remoteId set by the upload is the backend's Picture id; the record carries the phone
        // id and the local file's name, and the bytes must match.
        String id = String.valueOf(barcode(1001).barcodeScanImage.remoteId);
        assertEquals("12345678 " + new File(file).getName(), backend.find("Picture", id).getAttribute("PhoneId") + " " + backend.find("Picture", id).getAttribute("Name"));
        assertTrue(Arrays.equals(bytes, backend.picture(id)));
        // Once nothing is local, the file is gone and menu AD9100 is disabled.
        assertEquals(0, Visit.current().getNumberOfLocalPictures());
        assertFalse(new File(file).exists());
        assertFalse(mainMenu(main, "AD9100").isEnabled());
    }

    /** Job 24: menu AD9203, confirmed (PM9111), deletes the visit's local pictures (PM9112). */
    @Test
    public void deleteLocalPictures() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        save(scan(main, "B1001", false), "12");
        String file = barcode(1001).barcodeScanImage.localFileName;
        assertTrue(new File(file).exists());
        // PM9111 asks for confirmation and PM9112 reports the result. The file, the in-memory scan
        // image and the one in the visit file are then all gone, and AD9203 is disabled.
        tap(mainMenu(main, "AD9203"));
        assertEquals(code("PM9111"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(code("PM9112"), latestDialogText());
        assertFalse(new File(file).exists());
        assertEquals(null, barcode(1001).barcodeScanImage);
        assertEquals(null, Visit.loadFromStorage().barcodes.get(0).barcodeScanImage);
        assertFalse(mainMenu(main, "AD9203").isEnabled());
    }

    /**
     * Job 26: a task visit with messages, answers, a replaced, an added barcode and closed alerts is closed with code, note,
     * e-mail recipient, incomplete task and signature; the pictures go first, then the whole visit; the visit file is cleared.
     */
    @Test
    public void closeVisit() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // true picks the first task, so this becomes a task visit.
        ActivityBarcodeVisit visit = scan(main, "ZP100SHSSN1001", true);
        String visitId = String.valueOf(Visit.current().visitId);
        // AD1011 opens the messages and list row 1 is picked, which the backend later holds as
        // Message id 2.
        tapRow(visit, R.id.tableView2, code("AD1011"));
        tapListRow(next(visit, ActivityMessages.class).get(), 1);
        // AD4017 replaces the barcode: Save, then scanning the new code with serial SN9001 and
        // confirming gives PM8026.
        menu(visit, "AD4017");
        ActivityReplaceBarcode replace = next(visit, ActivityReplaceBarcode.class).get();
        click(replace, R.id.btnSave);
        scan(replace, "ZP100SHSSN9001");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(code("PM8026"), latestDialogText());
        save(visit, "12");
        // The new barcode with serial SN7001 is added with the name Detector S9, reported by
        // PM8025.
        click(main, R.id.btnAddBarcode);
        scan(main, "ZP200SHSSN7001");
        ActivityAddBarcode add = next(main, ActivityAddBarcode.class).get();
        type(add, R.id.textBox, "Detector S9");
        click(add, R.id.btnSave);
        assertEquals(code("PM8025"), latestDialogText());
        click(main, R.id.btnAlerts);
        ActivityAlertsList alerts = next(main, ActivityAlertsList.class).get();
        // Every alert is selected and closed with the note typed into the dialog, reported by
        // PM8032.
        click(alerts, R.id.chkSelectAll);
        click(alerts, R.id.btnClose);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtNote)).setText("Door checked");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(code("PM8032"), latestDialogText());

        // The close screen takes the code C-77. The AD1034 row asks for the note in a dialog, the
        // AD4021 row picks e-mail row 2, and the checkbox marks the task as incomplete.
        ActivityCloseVisit close = closeScreen(main);
        type(close, R.id.textBox, "C-77");
        tapRow(close, R.id.tableView2, code("AD1034"));
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("All done");
        press(DialogInterface.BUTTON_POSITIVE);
        tapRow(close, R.id.tableView2, code("AD4021"));
        ActivityComboBox emails = next(close, ActivityComboBox.class).get();
        tapRow(emails, R.id.tableView, 2);
        done(close, emails);
        click(close, R.id.checkBox);
        // The site manager prompt comes first. After Cancel on the pad, the confirm screen opens
        // and Save there sends no name.
        click(close, R.id.btnSignature);
        assertEquals("Please ask the site manager to sign.", latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        ActivityDraw draw = next(close, ActivityDraw.class).get();
        stroke(draw);
        click(draw, R.id.btnCancel);
        done(close, draw);
        ActivityConfirmSignature confirm = next(close, ActivityConfirmSignature.class).get();
        click(confirm, R.id.btnSave);
        done(close, confirm);

        // Closing runs ActivityUploadPictures first; only after its result does the close summary
        // show.
        click(close, R.id.btnClose);
        ActivityUploadPictures upload = next(close, ActivityUploadPictures.class).get();
        finished(upload);
        done(close, upload);
        String picId = String.valueOf(barcode(1001).barcodeScanImage.remoteId);
        // The summary lines are joined with CRLF.
        assertEquals("Visit " + visitId + " closed, 1 barcode(s) reported\r\n3 alert(s) closed\r\n1 barcode(s) added\r\n1 barcode(s) replaced", latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the negative button on NV5029 goes back to Main, clears Visit.current() and
        // removes the visit file.
        assertEquals(code("NV5029"), latestDialogText());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ActivityMain.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, Visit.current());
        assertFalse(Visit.getVisitFile().exists());

        Element v = backend.find("Visit", visitId);
        assertEquals("Closed", v.getAttribute("Status"));
        // C-77 and the note, e-mail id 2, incomplete task 1, and an empty signature name.
        assertEquals("C-77|All done|2|1|", in(v, "Code") + "|" + in(v, "Note") + "|" + in(v, "EmailId") + "|" + in(v, "UncompletedTask") + "|" + in(v, "SignatureName"));
        // The task stays Open because it was marked incomplete.
        assertEquals("Open", backend.find("Task", "1").getAttribute("Status"));
        // SignaturePic is MIME Base64 and must decode to a readable image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(in(v, "SignaturePic")))));
        assertEquals(1, v.getElementsByTagName("BarcodeReport").getLength());
        // One report: barcode 1001, value 12, used 1, and the remote id of the uploaded scan
        // picture.
        assertEquals("1001|12|1|" + picId, in(v, "BarcodeId") + "|" + in(v, "Value") + "|" + in(v, "BarcodeUsed") + "|" + in(v, "BarcodePicId"));
        Element answer = (Element) v.getElementsByTagName("Answer").item(0);
        assertEquals("11 " + code("AD1018"), answer.getAttribute("QuestionId") + " " + answer.getAttribute("AnswerText"));
        assertEquals("151", ((Element) v.getElementsByTagName("MultiChoice").item(0)).getAttribute("Id"));
        assertEquals("2", ((Element) v.getElementsByTagName("Message").item(0)).getAttribute("Id"));
        assertEquals("Detector S9", backend.findBy("Barcode", "Serial", "SN7001").getAttribute("Name"));
        // The replacement moved id 1001 to serial SN9001.
        assertEquals("1001", backend.findBy("Barcode", "Serial", "SN9001").getAttribute("Id"));
        // Alert 601 ends with status C, the typed note and this visit's id.
        assertEquals("C|Door checked|" + visitId, backend.find("Alert", "601").getAttribute("Status") + "|"
                + backend.find("Alert", "601").getAttribute("CloseNote") + "|" + backend.find("Alert", "601").getAttribute("VisitId"));
    }

    /** Job 26's checks: a mandatory barcode not reported gives PM8003, a mandatory signature missing gives AD2001. */
    @Test
    public void closeRefusedWhileMandatoryPartsMissing() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        // With only B1002 reported, the close is refused with PM8003; once B1001 is reported too,
        // AD2001 refuses it for the signature.
        save(scan(main, "B1002", false), "12");
        click(closeScreen(main), R.id.btnClose);
        assertEquals(code("PM8003"), latestDialogText());
        save(scan(main, "B1001", false), "12");
        click(closeScreen(main), R.id.btnClose);
        assertEquals(code("AD2001"), latestDialogText());
        // Neither refusal reaches the backend: the visit stays Open and UploadAndCloseVisit is
        // never called.
        assertEquals("Open", backend.find("Visit", String.valueOf(Visit.current().visitId)).getAttribute("Status"));
        assertFalse(backend.calls().contains("UploadAndCloseVisit"));
    }

    /** Job 27: the signature pad saves 2.65 s after the last touch; the name is confirmed and both go with the close. */
    @Test
    public void signature() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        save(scan(main, "B2001", false), "12");
        String visitId = String.valueOf(Visit.current().visitId);
        ActivityCloseVisit close = closeScreen(main);
        click(close, R.id.btnSignature);
        ActivityDraw draw = next(close, ActivityDraw.class).get();
        // Each stroke restarts the 2.65 s timer. 2000 ms after the second stroke the pad is still
        // open; 650 ms later, 2650 ms in all, it saves and finishes.
        stroke(draw);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        stroke(draw);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(draw.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue(draw.isFinishing());
        done(close, draw);
        ActivityConfirmSignature confirm = next(close, ActivityConfirmSignature.class).get();
        // The typed name is confirmed and stored on the visit as signatureName.
        type(confirm, R.id.txtName, "Dana Levi");
        click(confirm, R.id.btnSave);
        done(close, confirm);
        assertEquals("Dana Levi", Visit.current().signatureName);

        // Close, then confirm. The bytes the pad returned under SIGNATURE_BYTES must equal the
        // decoded SignaturePic.
        click(close, R.id.btnClose);
        press(DialogInterface.BUTTON_POSITIVE);
        Element v = backend.find("Visit", visitId);
        assertEquals("Closed|Dana Levi", v.getAttribute("Status") + "|" + in(v, "SignatureName"));
        assertTrue(Arrays.equals((byte[]) shadowOf(draw).getResultIntent().getSerializableExtra("SIGNATURE_BYTES"),
                Base64.getMimeDecoder().decode(in(v, "SignaturePic"))));
    }

    /**
     * Job 28: menu NV5003 uploads the pictures, then the draft, which fails (PM8001) and is retried as a draft;
     * the draft page opens and the visit stays open.
     */
    @Test
    public void uploadDraft() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        save(scan(main, "B1001", false), "12");
        String visitId = String.valueOf(Visit.current().visitId);
        ActivityCloseVisit close = closeScreen(main);
        Element phone = backend.find("Phone", "12345678");
        String token = phone.getAttribute("Token");
        // An empty token on the backend makes the draft upload fail with PM8001. The token is put
        // back before pressing positive, so the retry as a draft succeeds.
        phone.setAttribute("Token", "");
        menu(close, "NV5003");
        ActivityUploadPictures upload = next(close, ActivityUploadPictures.class).get();
        finished(upload);
        done(close, upload);
        assertEquals(code("PM8001"), latestDialogText());
        phone.setAttribute("Token", token);
        press(DialogInterface.BUTTON_POSITIVE);
        // The draft page opens in a browser with the visit id. The backend visit stays Open with
        // Drafts 1 and already holds the uploaded picture's id.
        Intent page = shadowOf(close).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(backend.url("/draft?VisitId=" + visitId), page.getDataString());
        Element v = backend.find("Visit", visitId);
        assertEquals("Open|1", v.getAttribute("Status") + "|" + v.getAttribute("Drafts"));
        assertEquals(String.valueOf(barcode(1001).barcodeScanImage.remoteId), in(v, "BarcodePicId"));
        assertTrue(Visit.hasOpenVisit());
    }

    /** Job 29: menu AD1036, confirmed (AD2003), deletes the visit on the backend and here. */
    @Test
    public void cancelVisit() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        save(scan(main, "B2001", false), "12");
        String visitId = String.valueOf(Visit.current().visitId);
        ActivityCloseVisit close = closeScreen(main);
        // AD2003 asks for confirmation. After the deleted message, Main opens, the visit and its
        // file are gone, and the backend marks it Deleted.
        menu(close, "AD1036");
        assertEquals(code("AD2003"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The visit was deleted.", latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityMain.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, Visit.current());
        assertFalse(Visit.getVisitFile().exists());
        assertEquals("Deleted", backend.find("Visit", visitId).getAttribute("Status"));
    }

    /** Job 30: the close fails (backend unreachable); PM8001's e-mail choice writes the request and attaches it to a mail. */
    @Test
    public void emailFailedClose() throws Exception {
        ActivityMain main = registerPhone("12345678", "secret12");
        save(scan(main, "B2001", false), "12");
        String visitId = String.valueOf(Visit.current().visitId);
        ActivityCloseVisit close = closeScreen(main);
        // With the backend stopped, the close fails with PM8001; the neutral button is the e-mail
        // choice, and confirming PM8002 opens a chooser.
        backend.stop();
        click(close, R.id.btnClose);
        assertEquals(code("PM8001"), latestDialogText());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(code("PM8002"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(close).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient is the text of the EMAIL code.
        assertEquals(code("EMAIL"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // the mail app gets a content URI to the private file and the right to read it
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri, and the read grant lets the mail app open it.
        assertEquals("content", attached.getScheme());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The request was written to lastVisitText.xml in the app's files dir. The provider must
        // report the same name and size for it.
        File file = new File(close.getFilesDir(), "lastVisitText.xml");
        try (Cursor c = close.getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file holds the UploadAndCloseVisit request for this visit, and the visit itself
        // stays open.
        assertTrue(xml.startsWith("<UploadAndCloseVisit>") && xml.contains("<VisitId>" + visitId + "</VisitId>"));
        assertTrue(Visit.hasOpenVisit());
    }

    // ---- helpers

    /** Barcode button, the code typed into the scanner (which returns it with its image), then the barcode screen; a new visit is the default one or the task. */
    private static ActivityBarcodeVisit scan(ActivityMain main, String code, boolean task) {
        click(main, R.id.btnBarcode);
        CaptureActivity scanner = next(main, CaptureActivity.class).get();
        // The scanner's form is the first child of the content view: child 1 is the text field and
        // child 2 the button that returns the code.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(code);
        form.getChildAt(2).performClick();
        done(main, scanner);
        ActivityBarcodeVisit visit = next(main, ActivityBarcodeVisit.class).get();
        settle();
        // With no visit yet, PM9104 asks; positive makes a task visit and negative the default
        // one.
        if (Visit.current() == null) {
            assertEquals(code("PM9104"), latestDialogText());
            press(task ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        }
        // For a task visit, the first task is picked and its NV5007 row confirmed, and each result
        // is handed back down the screens.
        if (task) {
            ActivityTaskList tasks = next(visit, ActivityTaskList.class).get();
            tapListRow(tasks, 0);
            ActivityTaskData data = next(tasks, ActivityTaskData.class).get();
            tapRow(data, R.id.tableView2, code("NV5007"));
            done(tasks, data);
            done(visit, tasks);
        }
        assertNotNull(Visit.current());
        return visit;
    }

    private static ActivityCloseVisit closeScreen(ActivityMain main) {
        click(main, R.id.btnCloseVisit);
        return next(main, ActivityCloseVisit.class).get();
    }

    /** A finger stroke over the screen's drawing pad. */
    private static void stroke(Activity a) {
        // The pad is the DrawView child of signatureFrame.
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.signatureFrame);
        View pad = null;
        for (int i = 0; i < frame.getChildCount(); i++)
            if (frame.getChildAt(i) instanceof DrawView)
                pad = frame.getChildAt(i);
        // All three events share the down time t, as one gesture must. They run from (10,10)
        // through (60,40) to (90,30) over 100 ms on the uptime clock that idleFor later advances.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 30, 0));
        settle();
    }

    /** Answers the audit (yes, then the first choice of the one-choice question), types the value and saves. */
    private static void save(ActivityBarcodeVisit visit, String value) {
        // The audit opens only when the barcode has questions. Yes is chosen, then Next is pressed
        // once per question, and before the fifth (index 4) the first answer row is tapped.
        if (!visit.barcodeData.questions.isEmpty()) {
            tapRow(visit, R.id.tableView2, code("AD1010"));
            ActivityAudit audit = next(visit, ActivityAudit.class).get();
            click(audit, R.id.rdbYes);
            for (int i = 0; i < visit.barcodeData.questions.size(); i++) {
                if (i == 4)
                    tapRow(audit, R.id.tableViewAnswers, 0);
                click(audit, R.id.btnNext);
            }
            assertTrue(audit.isFinishing());
        }
        // The value typed here is saved, and the barcode must then be marked reported.
        type(visit, R.id.textBox, value);
        click(visit, R.id.btnSave);
        assertTrue(visit.barcodeData.isReported);
    }

    /** The gallery hands back an image Uri. */
    private static void addFromGallery(ActivityPicsList pics) throws IOException {
        click(pics, R.id.btnAdd);
        Intent pick = shadowOf(pics).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // nanoTime makes each Uri distinct, so every call registers its own 800x600 stream.
        Uri image = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(pics.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(800, 600)));
        shadowOf(pics).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        settle();
    }

    /** Main's menu AD9100, confirmed, runs ActivityUploadPictures; its result goes back to Main. */
    private static int uploadFromMenu(ActivityMain main) throws Exception {
        // PM9101 asks for confirmation. The result code is read from the finished upload screen
        // after done has handed it to Main.
        tap(mainMenu(main, "AD9100"));
        assertEquals(code("PM9101"), latestDialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        ActivityUploadPictures upload = next(main, ActivityUploadPictures.class).get();
        finished(upload);
        done(main, upload);
        return shadowOf(upload).getResultCode();
    }

    private static void finished(final Activity a) throws Exception {
        // Polls until the activity is finishing, since its work runs in the background.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void done(Activity from, Activity finished) {
        // The finished screen's own launch intent stands as the request it answers.
        returnResult(from, finished, finished.getIntent());
    }

    private static String in(Element e, String tag) {
        // Takes the text of the first descendant with this tag; the tag must be present.
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static BarcodeData barcode(int id) {
        // A linear search of the current visit's barcodes by id, giving null when none matches.
        for (BarcodeData b : Visit.current().barcodes)
            if (b.id == id)
                return b;
        return null;
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image encoded as JPEG; only its width and height matter to the checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static String size(byte[] jpeg) throws IOException {
        // Decodes the JPEG and gives its size as width x height, for example "480x640".
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return image.getWidth() + "x" + image.getHeight();
    }
}
