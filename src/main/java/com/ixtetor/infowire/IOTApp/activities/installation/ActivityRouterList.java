/*
 * Shows the routers of one installation coordinator as a sorted, searchable list, and lets the
 * user open a router or add one by scanning its barcode. onResume looks the coordinator up again
 * from InstallationData.current() by the COORDINATOR_ID extra and rebuilds the adapter, so the
 * list is filled only after onCreate has found the views. The add button starts a scan, and
 * onActivityResult hands the SCAN_RESULT text to processBarcode. processBarcode checks the text
 * with Barcode.parseRawBarcode and then opens ActivityRouterEdit. Tapping a row opens
 * ActivityRouterData with the coordinator and router ids.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.model.installation.Router;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityRouterList extends ActivityWithStandardTitle {
	SearchBox searchBox;
	private ListView listView;
	/**
	 * Refreshed on every onResume and read later by the scan button, processBarcode and row
	 * clicks, which all use it without a null check.
	 */
	private Coordinator coordinator;
	
	protected void onResume() {
		super.onResume();
		
		// A missing extra falls back to id 0. Reading it here rather than in onCreate picks up
		// changes made while another screen was on top.
		coordinator = InstallationData.current().coordinators.get(getIntent().getIntExtra("COORDINATOR_ID",0));
		buildTable();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_list_with_search_and_button_new);
		
		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2008")));

		searchBox = (SearchBox) findViewById(R.id.searchBox);		
		listView = (ListView) findViewById(R.id.listview);
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setText(StringTableManager.stringForCode("ML1017"));
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The last argument is the lowercase router letter that Barcode.parseRawBarcode
				// maps to this coordinator's class after upper-casing: t for camera, r for sensor.
				doScanBarcode(StringTableManager.stringForCode("IP1002"), 0, true, coordinator.sensorClass == SensorClass.camera ? "t" : "r");
			}
		});
		
		// Without the edit-device preference the whole bottom bar, including the scan button, is
		// hidden, so routers can only be viewed.
		if (!UserPreferencesManager.current().isEditDevice()) {
			findViewById(R.id.layoutBottom).setVisibility(Button.GONE);
		}
	}
	
	/**
	 * An empty or unparseable scan still opens ActivityRouterEdit, with a null MAC; only a parsed
	 * code of the wrong kind is rejected.
	 */
	private void processBarcode(String rawBarcode) {
		
		String macAddress = null;
		
		if (!isNullOrEmpty(rawBarcode)) {
			Barcode b = Barcode.parseRawBarcode(rawBarcode);
			if (b != null) {
				// Example: under a camera coordinator, scanning R1234 gives a Router of class
				// sensor, so the mismatch message is shown and nothing opens.
				if (b.type != Barcode.Type.Router || coordinator.sensorClass != b.sensorClass) {
					showSimpleTextForm(StringTableManager.stringForCode("ML1017"), StringTableManager.stringForCode("PM3001"));
					return;
				}
				macAddress = b.checkpointMAC;	
			}
		}

		Intent intent = new Intent(ActivityRouterList.this, ActivityRouterEdit.class);
		intent.putExtra("SENSOR_TYPE", coordinator.sensorClass);
		intent.putExtra("MAC", macAddress);
		intent.putExtra("COORDINATOR_ID", coordinator.id);
		startActivity(intent);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled scans are ignored. The request code is not checked, so any OK result is read
		// as a router barcode.
		if (resultCode == RESULT_OK) {
			processBarcode(intent.getStringExtra("SCAN_RESULT"));
		}
	}
	
	/**
	 * Builds a new adapter on each call. When the coordinator or its routers are null it returns
	 * without touching the list, so the previous adapter stays.
	 */
	private void buildTable() {
		if (coordinator == null || coordinator.routers == null)
			return;

		List<Router> list = new ArrayList<Router>();
        for (Router router : coordinator.routers.values()) {
            list.add(router);
        }

		// Sorted by name in natural String order, which is case-sensitive: uppercase names come
		// before lowercase ones.
		Collections.sort(list, new Comparator<Router>() {
			@Override
			public int compare(Router lhs, Router rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});

		
		ListArrayAdapter<Router> adapter = new ListArrayAdapter<Router>(this, list, new ListArrayAdapter.ListArrayAdapterFiller<Router>() {

			@Override
			public void createRow(ListArrayAdapter.ListViewHolder holder) {}

			@Override
			public boolean filter(String searchMask, Router item) {
				String itemName = item.name.toLowerCase();
				return (itemName.indexOf(searchMask) >= 0);
			}

			@Override
			public void fillRow(ListArrayAdapter.ListViewHolder holder, Router item) {
				
				holder.text.setText(item.name);
				holder.subtitle.setText(item.description);

				// Power 0 takes precedence over the camera icon; routers that are on and are not
				// cameras show no image.
				if (item.power == 0) { // OFF
					holder.image.setImageResource(R.drawable.ic_do_not_disturb_black_24dp);
					holder.image.setVisibility(View.VISIBLE);
				}
				else if (item.sensorClass == SensorClass.camera) {
					holder.image.setImageResource(R.drawable.icon_camera);
					holder.image.setVisibility(View.VISIBLE);
				} else {
					holder.image.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Router item) {
				Intent intent = new Intent(ActivityRouterList.this, ActivityRouterData.class);
				intent.putExtra("COORDINATOR_ID", coordinator.id);
				intent.putExtra("ROUTER_ID", item.id);
				ActivityRouterList.this.startActivity(intent);
			}

			@Override
			public void rightButtonClicked(Router item) {}
			
		});
		
		listView.setAdapter(adapter);
		adapter.setSearchBox(searchBox);
		// A new adapter starts unfiltered, so text already in the search box is applied again
		// here.
		if (searchBox.getSearchText().length() > 0)
			adapter.quickSearchChanged();
	}

}
