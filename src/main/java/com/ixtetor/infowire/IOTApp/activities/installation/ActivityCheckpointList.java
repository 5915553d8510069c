/*
 * Lists the checkpoints of the coordinator named by the COORDINATOR_ID extra, and lets the user
 * open, add or check alerts for them. onResume fetches the site's installation data, stores it in
 * SharedObjects and picks the coordinator. buildTable then rebuilds the list whenever data arrives
 * or the sort changes. The bottom button starts a barcode scan whose result goes through
 * onActivityResult to processBarcode, which opens the edit screen.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.activities.ActivityAlertsList;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.activities.IntentConsts;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Checkpoint;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetCoordinators;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityCheckpointList extends ActivityWithStandardTitle {

	private ListView listView;
	SearchBox searchBox;
	CheckBox chkSortAlerts,chkSortBattery;
	
	private Coordinator coordinator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_alerts_list);
		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2013")));
		searchBox = (SearchBox)findViewById(R.id.searchBox);
		listView = (ListView)findViewById(R.id.listview);
		((TextView)findViewById(R.id.lblSelectAll)).setText(StringTableManager.stringForCode("NV5008"));
		chkSortAlerts = (CheckBox)findViewById(R.id.chkSelectAll);
		((TextView)findViewById(R.id.lblSortOptions2)).setText(StringTableManager.stringForCode("NV5010"));
		chkSortBattery = (CheckBox)findViewById(R.id.chkSortOption2);
		chkSortBattery.setVisibility(View.VISIBLE);
		findViewById(R.id.lblSortOptions2).setVisibility(View.VISIBLE);
		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setText(StringTableManager.stringForCode("ML1017"));
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a barcode scan for a new checkpoint. The result comes back through
				// onActivityResult to processBarcode. The last argument depends on the
				// coordinator's sensor class, so nothing happens until the coordinator is loaded.
				if (coordinator == null)
					return;
				doScanBarcode(StringTableManager.stringForCode("IP1002"), 0, true, coordinator.sensorClass == SensorClass.camera ? "m" : "c");		
			}
		});
		// When isEditDevice is false, the bottom layout is hidden with GONE, so it takes no space.
		if (!UserPreferencesManager.current().isEditDevice())
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
		// The two sort options are mutually exclusive
		chkSortAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Checking this box while the other is checked only unchecks the other. That
				// uncheck fires the other listener with isChecked false, which takes its else
				// branch and rebuilds, so the list is sorted once, not twice. Unchecking this box
				// rebuilds directly and falls back to name order.
				if (isChecked && chkSortBattery.isChecked())
					chkSortBattery.setChecked(false);
				else
					buildTable();
			}
		});

		chkSortBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Mirrors the alerts listener: ticking battery while alerts is ticked unchecks
				// alerts, and the alerts listener then calls buildTable.
				if (isChecked && chkSortAlerts.isChecked())
					chkSortAlerts.setChecked(false);
				else
					buildTable();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		APIParameters params = new APIParameters();
		// Coordinators are fetched for the site held in the shared installation data, so that data
		// must already be set when this screen resumes.
		params.put("siteId", SharedObjects.getInstallationData().siteId);

		// The waiting adapter fills the list until the response arrives, and buildTable then
		// replaces it.
		listView.setAdapter(new WaitingArrayAdapter(this));
		
		new APICallGetCoordinators().execute(this, params, new SimpleAPICallReceiver<InstallationData>(){
			@Override
			public void gotResponse(ResponseStatus status, InstallationData theResponse) {
				// The response replaces the shared installation data. The coordinator is then
				// looked up through InstallationData.current() with the COORDINATOR_ID extra,
				// which is 0 when missing.
				SharedObjects.setInstallationData(theResponse);
				coordinator = InstallationData.current().coordinators.get(getIntent().getIntExtra("COORDINATOR_ID", 0));
				buildTable();
			}
		});
	}
	
	/**
	 * A null or empty result, or one parseRawBarcode cannot parse, still opens the edit screen,
	 * with a null MAC. A parsed barcode that is not a checkpoint, or whose sensor class differs
	 * from the coordinator's, shows a message and opens nothing.
	 */
	private void processBarcode(String barcode) {
		String mac = null;
		if (!isNullOrEmpty(barcode)) {
			Barcode b = Barcode.parseRawBarcode(barcode);
			if (b != null) {
				if (b.type != Barcode.Type.Checkpoint || coordinator.sensorClass != b.sensorClass) {
					showSimpleTextForm(StringTableManager.stringForCode("ML1017"), StringTableManager.stringForCode("PM3001"));
					return;
				}
				else
					mac = b.checkpointMAC;
			}
		}
		Intent intent = new Intent(this, ActivityCheckpointEdit.class);
		intent.putExtra("SENSOR_TYPE", coordinator.sensorClass);
		intent.putExtra("MAC", mac);
		intent.putExtra("COORDINATOR_ID", coordinator.id);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled scan leaves the screen unchanged.
		if (resultCode == RESULT_OK)
			processBarcode(intent.getStringExtra("SCAN_RESULT"));
	}
	
	private void buildTable() {
		// Until a coordinator with checkpoints exists this returns at once, so the waiting adapter
		// stays visible.
		if (coordinator == null || coordinator.checkpoints == null)
			return;

		ArrayList<Checkpoint> data = new ArrayList<Checkpoint>();
		for (Checkpoint item : coordinator.checkpoints.values())
			data.add(item);
		Collections.sort(data, new Comparator<Checkpoint>() {
			@Override
			public int compare(Checkpoint lhs, Checkpoint rhs) {
				// Alerts sort descending, battery ascending, otherwise name ascending. Example:
				// alerts 2 and 5 give rhs - lhs = 3, so the one with 5 comes first; batteries 40
				// and 15 put 15 first.
				if (chkSortAlerts.isChecked())
					return rhs.alerts - lhs.alerts;
				if (chkSortBattery.isChecked())
					return lhs.battery - rhs.battery;
				return lhs.name.compareTo(rhs.name);
			}});
		
		ListArrayAdapter<Checkpoint> adapter = new ListArrayAdapter<Checkpoint>(this, data, 
				new ListArrayAdapter.ListArrayAdapterFiller<Checkpoint>() {
					@Override
					public void createRow(ListArrayAdapter.ListViewHolder holder) {
						holder.value.setVisibility(View.VISIBLE);						
					}
					@Override
					public void fillRow(ListArrayAdapter.ListViewHolder holder, Checkpoint item) {
						holder.text.setText(item.name);
						holder.subtitle.setText(item.description);
						// Row holders are reused, so every branch sets the image's visibility. The
						// low-battery icon wins over the camera icon and needs a battery strictly
						// between 0 and defaultLowBattery: with a threshold of 20, 15 shows it
						// while 0 or 20 does not.
						if (item.battery > 0 && item.battery < InstallationData.current().defaultLowBattery) {
							holder.image.setVisibility(View.VISIBLE);
							holder.image.setImageResource(R.drawable.ic_battery_alert_black_24dp);
						}else
							if (item.sensorClass == SensorClass.camera) {
								holder.image.setImageResource(R.drawable.icon_camera);
								holder.image.setVisibility(View.VISIBLE);
							}
							else
								holder.image.setVisibility(View.GONE);
						// Rows with alerts show the count and a detail-disclosure accessory; rows
						// without hide the value and get a plain disclosure.
						if (item.alerts > 0) {
							holder.value.setText(String.valueOf(item.alerts));
							holder.value.setVisibility(View.VISIBLE);
							holder.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.detailDisclosureIndicator);
						}
						else {
							holder.value.setVisibility(View.GONE);
							holder.setAccessoryType(ListArrayAdapter.ListItemAccessoryType.disclosureIndicator);
						}
					}
					
					@Override
					public boolean filter(String searchText, Checkpoint item) {
						// Matches when the lowercased name contains searchText as passed in;
						// searchText is not lowercased here.
						return (item.name.toLowerCase().indexOf(searchText) >= 0);
					}
		
					@Override
					public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Checkpoint item) {
						Intent intent = new Intent(ActivityCheckpointList.this, ActivityCheckpointData.class);
						intent.putExtra("COORDINATOR_ID", coordinator.id);
						intent.putExtra(IntentConsts.CHECKPOINT_ID, item.id);
						startActivity(intent);						
					}
		
					@Override
					public void rightButtonClicked(Checkpoint item) {
						Intent intent = new Intent(ActivityCheckpointList.this, ActivityAlertsList.class);
						// The alerts list gets a Barcode carrying only the checkpoint's MAC; type
						// and sensor class are not set here.
						Barcode barcode = new Barcode();
						barcode.checkpointMAC = item.MAC;
						intent.putExtra("BARCODE", barcode);
						startActivityForResult(intent, 0);
					}
		});
		
		listView.setAdapter(adapter);
		// Each new adapter gets the search box, and any text already typed is applied again, so a
		// rebuild after a sort change or resume keeps the filter.
		adapter.setSearchBox(searchBox);
		if (searchBox.getSearchText().length() > 0)
			adapter.quickSearchChanged();
		
	}
	
}
