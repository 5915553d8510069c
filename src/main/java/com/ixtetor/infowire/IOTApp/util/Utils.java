/*
 * Static helpers shared by the screens: Java serialization to files, dialogs that fall back to a
 * Toast without an Activity, the server date format, XML builders, and picture conversion between
 * Base64 text, bytes, Bitmap and Drawable with width capping. Nothing here keeps state beyond the
 * format constant, and every formatter and factory is created per call.
 */
package com.ixtetor.infowire.IOTApp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class Utils {

	/** The one date-time format of everything the app sends to the server and parses from it. */
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static void writeObjectToFile(File file, Object object) throws IOException {
		// The file is overwritten, and the object and everything it references must be
		// Serializable, else NotSerializableException escapes as an IOException; the stream is
		// closed even on failure.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		}
	}

	/** A missing or unreadable file gives null. */
	public static Object readObjectFromFile(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			// Any failure, including ClassNotFoundException or an incompatible class, collapses to
			// null, so callers cannot tell a missing file from an unreadable one.
			return null;
		}
	}

	/**
	 * Dialogs need an Activity window. A null context shows nothing; another context (the
	 * application) gets the message as a Toast, and the builder is null.
	 */
	private static AlertDialog.Builder builder(Context context, String title, String message) {
		// instanceof is false for null, so a null context also lands in this branch.
		if (!(context instanceof Activity)) {
			if (context != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return null;
		}
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
	}

	public static void showSimpleTextForm(Context context, String message) {
		showSimpleTextForm(context, null, message, null);
	}

	public static void showSimpleTextForm(Context context, String title, String message) {
		showSimpleTextForm(context, title, message, null);
	}

	/** onOk runs once the message is dismissed, by OK or by back. */
	public static void showSimpleTextForm(Context context, String title, String message, final Runnable onOk) {
		AlertDialog.Builder builder = builder(context, title, message);
		// Without an Activity the method returns before the dismiss listener exists, so onOk does
		// not run on the Toast path.
		if (builder == null)
			return;
		// A null click listener is enough, because AlertDialog dismisses itself on a button click
		// and that dismissal runs onOk.
		builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onOk != null)
					onOk.run();
			}
		});
		builder.show();
	}

	public static void confirm(Context context, String message, Runnable onYes) {
		confirm(context, null, message, onYes);
	}

	public static void confirm(Context context, String title, String message, Runnable onYes) {
		// IP1001 labels the yes button here, as it labels the OK button of showSimpleTextForm;
		// ML1009 labels no.
		confirm(context, title, message, StringTableManager.stringForCode("IP1001"), StringTableManager.stringForCode("ML1009"), onYes);
	}

	public static void confirm(Context context, String title, String message, String yesText, String noText, Runnable onYes) {
		confirm(context, title, message, yesText, noText, onYes, null);
	}

	/** Only the buttons close it, so exactly one of onYes and onNo runs. */
	public static void confirm(Context context, String title, String message, String yesText, String noText,
			final Runnable onYes, final Runnable onNo) {
		AlertDialog.Builder builder = builder(context, title, message);
		if (builder == null)
			return;
		builder.setCancelable(false);
		builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onYes != null)
					onYes.run();
			}
		});
		builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onNo != null)
					onNo.run();
			}
		});
		builder.show();
	}

	public static void showPicker(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
		// This builds its dialog directly rather than through builder(), so there is no Toast
		// fallback and the context must be able to show a dialog.
		new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).show();
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String getTimeStamp() {
		return formatDateForSending(new Date());
	}

	public static String formatDateForSending(Date date) {
		// Locale.US keeps ASCII digits whatever the device locale. The pattern has no zone, so the
		// device's default time zone applies; for example, 08:30 local becomes T08:30:00.
		return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(date);
	}

	/** Text that is not a date in the server format gives null. */
	public static Date parseXMLDate(String text) {
		try {
			// DateFormat.parse(String) accepts a match at the start of the text, so text with a
			// suffix after the seconds still parses and the suffix is ignored.
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Context context, Date date) {
		// Uses the device's locale and 12/24-hour setting, so this is display text, not the server
		// format.
		return DateFormat.getDateFormat(context).format(date);
	}

	public static String formatTime(Context context, Date date) {
		return DateFormat.getTimeFormat(context).format(date);
	}

	/** The returned dialog is already shown; callers dismiss it. */
	public static ProgressDialog getStandardProgressDialog(Context context) {
		return getStandardProgressDialog(context, "");
	}

	public static ProgressDialog getStandardProgressDialog(Context context, String message) {
		// The dialog is indeterminate and not cancelable, so only dismiss() closes it.
		return ProgressDialog.show(context, "", message, true, false);
	}

	/**
	 * The progress dialog is shown first; the task then runs on the UI thread, and the dialog
	 * closes when the task returns.
	 */
	public static void doSyncTask(Activity activity, String title, String message, final Runnable task) {
		final ProgressDialog progress = ProgressDialog.show(activity, title, message, true, false);
		// Posting defers the task to a later turn of the main looper, so this method returns with
		// the dialog shown first; the task then holds the UI thread until it returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				task.run();
				progress.dismiss();
			}
		});
	}

	public static DocumentBuilder getXMLDocumentBuilder() {
		try {
			// A fresh factory per call with default settings, so the builder is not
			// namespace-aware.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Bitmap bitmapFromByteArray(byte[] bytes) {
		if (bytes == null)
			return null;
		// decodeByteArray gives null for bytes that are not a decodable image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Base64 text of the picture's (JPEG) bytes. */
	public static String bitmapToTextString(byte[] bytes) {
		return Base64.encode(bytes);
	}

	public static Drawable drawableFromTextString(String text) {
		// Depends on SharedObjects having been initialised, which IOTApplication does at startup;
		// Base64 text becomes bytes, then a Bitmap, then a BitmapDrawable.
		return new BitmapDrawable(SharedObjects.context().getResources(), bitmapFromByteArray(Base64.decode(text)));
	}

	/** Shrinks to the picture resolution of the settings. */
	public static Bitmap makeImageSmall(Bitmap image) {
		return makeImageSmall(image, UserPreferencesManager.current().getPictureResolution());
	}

	/**
	 * As in ActivityCapturePicture: resolution 1 gives a width of 640, 3 gives 1600, anything
	 * else 1280, the height keeping the aspect ratio. Only shrinks; a narrower image comes back
	 * as it is.
	 */
	public static Bitmap makeImageSmall(Bitmap image, int pictureResolution) {
		int maxWidth = 1280;
		if (pictureResolution == 1)
			maxWidth = 640;
		if (pictureResolution == 3)
			maxWidth = 1600;

		// A narrow image comes back as the same instance, not a copy, so callers cannot assume
		// they own a new bitmap.
		if (image.getWidth() <= maxWidth)
			return image;
		// Height follows the aspect ratio and is truncated: 4000x3000 at resolution 1 gives 640
		// wide and 0.75 * 640 = 480 high. Filtering is off in createScaledBitmap.
		int maxHeight = (int) ((float) image.getHeight() / image.getWidth() * maxWidth);
		return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, false);
	}
}
