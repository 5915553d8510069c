/*
 * Builds the settings screen from three table views: server environments, checkbox options and
 * picture resolution. Every checkbox change and row click writes its value to
 * UserPreferencesManager.current() and saves it encrypted at once, so there is no separate save
 * step. The environment list is fetched with APICallGetURL on the first updateTable call and
 * cached in items; picking a row stores that environment and redraws the list with a checkmark.
 * Turning on the external scanner option is kept only when some installed activity handles the
 * scan intent.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.OBJEnv;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallGetURL;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class ActivitySettings extends ActivityWithStandardTitle {

	private UITableView tableView;
	private UITableView tableView2;
	private UITableView tableView3;
	/**
	 * Holds the environments currently shown in tableView, cut at the first null or "-1" entry, so
	 * a clicked row index maps directly to an entry here; it stays null until the first fetch
	 * completes.
	 */
	List<OBJEnv> items;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_settings);

		// Starting from null makes the first updateTable call fetch the list from the server
		// instead of reusing a cached one.
		items = null;

		setTitle(StringTableManager.stringForCode("SC1001"));

		tableView = (UITableView) findViewById(R.id.tableView);
		tableView2 = (UITableView) findViewById(R.id.tableView2);
		tableView3 = (UITableView) findViewById(R.id.tableView3);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each option row is inflated from the same checkbox layout, and its title is filled from
		// the string table.
		RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.list_item_checkbox, null);
		ViewItem item = new ViewItem(itemView);
		tableView2.addViewItem(item);
		TextView title = (TextView) itemView.findViewById(R.id.title);
		title.setText(StringTableManager.stringForCode("AD1038"));

		CheckBox check = (CheckBox) itemView.findViewById(R.id.checkBox);
		check.setChecked(UserPreferencesManager.current().isUseGps());
		// The GPS, camera preview and camera tweak checkboxes all follow the same pattern: set the
		// stored flag and save it encrypted immediately.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				UserPreferencesManager.current().setUseGps(isChecked);
				UserPreferencesManager.current().saveEncrypted();
			}
		});

		itemView = (RelativeLayout) inflater.inflate(R.layout.list_item_checkbox, null);
		item = new ViewItem(itemView);
		tableView2.addViewItem(item);
		title = (TextView) itemView.findViewById(R.id.title);
		title.setText(StringTableManager.stringForCode("PM8007"));
		title.setGravity(Gravity.LEFT);
		check = (CheckBox) itemView.findViewById(R.id.checkBox);

		check.setChecked(UserPreferencesManager.current().isUseCameraPreview());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				UserPreferencesManager.current().setUseCameraPreview(isChecked);
				UserPreferencesManager.current().saveEncrypted();
			}
		});

		itemView = (RelativeLayout) inflater.inflate(R.layout.list_item_checkbox, null);
		item = new ViewItem(itemView);
		tableView2.addViewItem(item);
		title = (TextView) itemView.findViewById(R.id.title);
		title.setText(StringTableManager.stringForCode("ZM1000"));
		title.setGravity(Gravity.LEFT);
		check = (CheckBox) itemView.findViewById(R.id.checkBox);

		check.setChecked(UserPreferencesManager.current().isUseCameraTweak());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				UserPreferencesManager.current().setUseCameraTweak(isChecked);
				UserPreferencesManager.current().saveEncrypted();
			}
		});

		itemView = (RelativeLayout) inflater.inflate(R.layout.list_item_checkbox, null);
		item = new ViewItem(itemView);
		tableView2.addViewItem(item);
		title = (TextView) itemView.findViewById(R.id.title);
		title.setText(StringTableManager.stringForCode("AD9205"));
		title.setGravity(Gravity.LEFT);
		final CheckBox cb = check = (CheckBox) itemView.findViewById(R.id.checkBox);

		check.setChecked(UserPreferencesManager.current().isUseExternalBarcodeScanner());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Unchecking is always accepted and saved without further checks.
				if (!isChecked) {
					UserPreferencesManager.current().setUseExternalBarcodeScanner(isChecked);
					UserPreferencesManager.current().saveEncrypted();

					return;
				}

				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

				// Asks the package manager which activities can handle the scan intent; an empty
				// list means no scanner app is installed.
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

				if (list.size() > 0) {
					UserPreferencesManager.current().setUseExternalBarcodeScanner(isChecked);
					UserPreferencesManager.current().saveEncrypted();
				} else {
					// The listener is detached while the box is forced back to unchecked, so the
					// change does not re-enter this handler; it is then reattached as itself.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(false);
					cb.setOnCheckedChangeListener(this);
					UserPreferencesManager.current().setUseExternalBarcodeScanner(false);
					UserPreferencesManager.current().saveEncrypted();

					// After the option is reset to off, a confirmation dialog offers to open the
					// scanner's app store page through the Runnable.
					Utils.confirm(ActivitySettings.this, "", StringTableManager.stringForCode("PM9113"),
							StringTableManager.stringForCode("AD9206"), StringTableManager.stringForCode("ML1009"),
							new Runnable() {

								@Override
								public void run() {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=com.google.zxing.client.android")));
									} catch (ActivityNotFoundException anfe) {
										// If no activity handles the store scheme, the same
										// listing is opened as a web page instead.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
												"https://play.google.com/store/apps/details?id=com.google.zxing.client.android")));
									}
								}
							});
				}
			}
		});

		// The checkbox rows only appear after commit, so it must follow the last addViewItem.
		tableView2.commit();

		TextView lblEnvironment = (TextView) findViewById(R.id.lblEnvironments);
		lblEnvironment.setText(StringTableManager.stringForCode("ML1010"));

		TextView lblSettings = (TextView) findViewById(R.id.lblSettings);
		lblSettings.setText(StringTableManager.stringForCode("SC1001"));

		TextView lblPictureResolution = (TextView) findViewById(R.id.lblPictureResolution);
		lblPictureResolution.setText(StringTableManager.stringForCode("PC1000"));

		tableView.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {

				// The row index refers to the cached items list, which has the same order and
				// length as the rows drawn by updateTableInternal.
				UserPreferencesManager.current().setObjEnv(items.get(index));
				UserPreferencesManager.current().saveEncrypted();

				updateTable();
			}
		});
		tableView.setWaitingMode(this);

		updateTable();

		tableView3.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {

				// Rows are numbered from 0 but resolutions are stored from 1, so tapping the
				// second row stores 2.
				UserPreferencesManager.current().setPictureResolution(index + 1);
				UserPreferencesManager.current().saveEncrypted();

				updateResolutionsTable();
			}
		});

		updateResolutionsTable();
	}

	private void updateResolutionsTable() {

		tableView3.clear();

		String[] resolutions = new String[3];

		resolutions[0] = StringTableManager.stringForCode("PC1001");
		resolutions[1] = StringTableManager.stringForCode("PC1002");
		resolutions[2] = StringTableManager.stringForCode("PC1003");

		// Loops over the values 1 to 3 and checkmarks the row whose value equals the stored
		// resolution; a stored value outside 1 to 3 leaves every row unmarked.
		for (int i = 1; i <= 3; i++) {

			BasicItem item = new BasicItem(resolutions[i - 1]);

			if (i == UserPreferencesManager.current().getPictureResolution()) {
				item.setAccessoryType(BasicItem.BasicItemAccessoryType.checkmark);
			}

			item.setClickable(true);

			tableView3.addBasicItem(item);
		}

		tableView3.commit();
	}

	public void updateTableInternal(List<OBJEnv> fullItems) {

		// Reads the envId of the active environment, so an environment must already be stored in
		// preferences before this runs.
		String activeId = UserPreferencesManager.current().getObjEnv().envId;
		int len = 0;

		// Finds the length of the list up to the first null entry or the first entry whose envId
		// is "-1". For example, [A, B, null, C] gives len 2, and C is neither shown nor kept.
		for (len = 0; len < fullItems.size(); len++) {
			if ((fullItems.get(len) == null) || (fullItems.get(len).envId.equals("-1"))) {
				break;
			}
		}

		items = new ArrayList<>();

		tableView.clear();

		// Stays -1 when no listed environment matches the active ID, in which case no row gets a
		// checkmark.
		int activeIndex = -1;

		for (int i = 0; i < len; i++) {
			OBJEnv obj = fullItems.get(i);
			if (obj.envId.equals(activeId)) {
				activeIndex = i;
			}

			items.add(obj);

			BasicItem item = new BasicItem(obj.name);
			if (activeIndex == i) {
				item.setAccessoryType(BasicItem.BasicItemAccessoryType.checkmark);
			}

			item.setClickable(true);

			tableView.addBasicItem(item);
		}

		tableView.commit();
	}

	public void updateTable() {

		// Once a list is cached, redraws from it without another server call, for example after a
		// row click changes the active environment.
		if (items != null) {
			updateTableInternal(items);

			return;
		}

		// The first call fetches the environments asynchronously; the table is filled when the
		// response arrives.
		new APICallGetURL().execute(this, null, new SimpleAPICallReceiver<List<OBJEnv>>() {

			@Override
			public void gotResponse(ResponseStatus status, List<OBJEnv> objects) {
				updateTableInternal(objects);
			}
		});
	}
}
