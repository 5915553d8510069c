/*
 * Base activity that gives its subclasses shared helpers. On create it asks for an indeterminate
 * progress feature on the window, except in subclasses of ActivityWithStandardTitle. It also
 * builds editable table rows, maps ids to names from GenericIdPair lists, reads the application
 * mode from UserPreferencesManager, and starts barcode scanning through either an external scanner
 * app or the bundled CaptureActivity. Scan results come back to the subclass's onActivityResult
 * under the requestCode it passed in. On every screen, icons show in the options menu and the home
 * button acts as back.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.reflect.Method;
import java.util.List;

public class ActivityBase extends Activity {
	/**
	 * Created on the first addEditableItemToTable call and reused for every later row.
	 */
	private LayoutInflater mInflater;

	/**
	 * Set to 2, which differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so subclasses
	 * can pass it to setResult as a third outcome.
	 */
	protected final int RESULT_DELETE;

	public ActivityBase() {
		RESULT_DELETE = 2;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content view is set, so it runs here, before
		// a subclass calls setContentView after super.onCreate.
		if (!(this instanceof ActivityWithStandardTitle))
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	/**
	 * The layout at resourceId must contain R.id.textBox. If it also has R.id.title, the label
	 * goes there; otherwise the label becomes the box's hint. A null value leaves the box empty.
	 * The returned EditText lets the caller read the input later.
	 */
	protected EditText addEditableItemToTable(UITableView table, int resourceId, String text, String value) {
		if (mInflater == null) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		View cell = mInflater.inflate(resourceId, null);
		table.addViewItem(new ViewItem(cell));
		EditText txt = (EditText) cell.findViewById(R.id.textBox);
		if (cell.findViewById(R.id.title) != null)
			((TextView) cell.findViewById(R.id.title)).setText(text);
		else
			txt.setHint(text);

		if (value != null)
			txt.setText(value);

		return txt;
	}

	public static boolean isNullOrEmpty(String value) {
		return Utils.isNullOrEmpty(value);
	}

	public void showSimpleTextForm(String message) {
		this.showSimpleTextForm(null, message, null);
	}

	public void showSimpleTextForm(String title, String message) {
		this.showSimpleTextForm(title, message, null);
	}

	public void showSimpleTextForm(final String title, final String message, final Runnable okCallback) {
		Utils.showSimpleTextForm(this, title, message, okCallback);
	}

	/**
	 * Returns the name of the first list entry whose id matches. A null id, or no match, returns
	 * the string-table text for code AD4023 instead.
	 */
	public String getComboString(List<? extends GenericIdPair> list, Integer id) {
		if (id == null)
			return StringTableManager.stringForCode("AD4023");

		for (GenericIdPair p : list) {
			if (p.id == id)
				return p.name;
		}
		return StringTableManager.stringForCode("AD4023");
	}

	protected boolean isModeQuality() {
		return UserPreferencesManager.current().getApplicationMode() == ApplicationMode.quality;
	}

	protected boolean isModeInstallation() {
		return UserPreferencesManager.current().getApplicationMode() == ApplicationMode.installation;
	}

	protected void doScanBarcode(String message, int requestCode) {
		doScanBarcode(message, requestCode, true, "c");
	}

	protected void doScanBarcode(String message, int requestCode, boolean showManualEntry) {
		doScanBarcode(message, requestCode, showManualEntry, "c");
	}

	/**
	 * The shorter overloads default to showManualEntry true and manualIntroLetter "c". The
	 * external path ignores both of these, because only the bundled CaptureActivity receives them.
	 */
	protected void doScanBarcode(String message, int requestCode, boolean showManualEntry, String manualIntroLetter) {

		if (UserPreferencesManager.current().isUseExternalBarcodeScanner()) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");

			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			intent.putExtra("PROMPT_MESSAGE", message);
			intent.putExtra("SAVE_HISTORY", new Boolean(false));

			PackageManager pm = getPackageManager();
			// Checking for a handler first avoids the ActivityNotFoundException that
			// startActivityForResult would throw when no scanner app is installed.
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if (activities.size() > 0) {
				startActivityForResult(intent, requestCode);
			} else {
				// With no scanner installed, a confirm dialog offers to open the scanner's store
				// page. If no market app handles the market: URI, the store page opens through the
				// web URL.
				Utils.confirm(this, "", StringTableManager.stringForCode("PM9113"), StringTableManager.stringForCode("AD9206"), StringTableManager.stringForCode("ML1009"), new Runnable() {
					public void run() {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.zxing.client.android")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.zxing.client.android")));
						}
					}
				});
			}
		} else {
			Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");

			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			// A 1 ms result display makes the scanner return almost at once after decoding.
			intent.putExtra("RESULT_DISPLAY_DURATION_MS", 1L);

			intent.putExtra("MANUAL_POPUP", showManualEntry);
			intent.putExtra("PROMPT_MESSAGE", message);
			intent.putExtra("MANUAL_LETTER", manualIntroLetter);

			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// This only applies when the menu implementation is named MenuBuilder. It calls the
		// private setOptionalIconsVisible(true) through reflection. A missing method is ignored,
		// and any other reflective failure is rethrown unchecked.
		if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (NoSuchMethodException e) {
				// method not available on this menu implementation
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The action bar's home/up button behaves the same as the back key.
        if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
        return super.onMenuItemSelected(featureId, item);
    }
    
    
}
