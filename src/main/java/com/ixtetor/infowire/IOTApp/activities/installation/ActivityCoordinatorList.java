/*
 * Lists the coordinators of one site and starts adding new ones from a barcode scan. onResume
 * shows a waiting adapter, fetches the site's installation data, stores it as shared data and
 * rebuilds a name-sorted, searchable list. Tapping a row opens ActivityCoordinatorData by id. The
 * add button asks for sensor or camera and remembers the choice in newBarcodeType before starting
 * a scan. onActivityResult passes the scan text to processBarcode, which checks it and opens
 * ActivityCoordinatorEdit in add mode. The bottom bar with the add button is hidden when the user
 * may not edit devices.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.WaitingArrayAdapter;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallGetCoordinators;
import com.ixtetor.infowire.IOTApp.ui.ListArrayAdapter;
import com.ixtetor.infowire.IOTApp.ui.SearchBox;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityCoordinatorList extends ActivityWithStandardTitle {
	SearchBox searchBox;
	private GenericIdPair site;
	private ListView listView;
	/**
	 * Keyed by coordinator id; empty until the first server response and replaced on every resume.
	 */
	private SparseArray<Coordinator> coordinators;
	private boolean narrowScreen;
	/**
	 * Set in the type picker before scanning and compared with the scanned barcode's class in
	 * processBarcode.
	 */
	private SensorClass newBarcodeType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_list_with_search_and_button_new);

		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2003")));

		searchBox = (SearchBox) findViewById(R.id.searchBox);
		site = (GenericIdPair) getIntent().getSerializableExtra("SITE");

		coordinators = new SparseArray<Coordinator>();
		listView = ((ListView) findViewById(R.id.listview));
		Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		// A width of 800 pixels or less counts as narrow; narrow rows show the child count in the
		// subtitle, wide rows in the value column.
		narrowScreen = size.x <= 800;
		
		Button btn = (Button) findViewById(R.id.btnClose);
		btn.setText(StringTableManager.stringForCode("ML1017"));
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showPicker(ActivityCoordinatorList.this, StringTableManager.stringForCode("ML1017"),
						new String[] {StringTableManager.stringForCode("NV1000"), StringTableManager.stringForCode("NV1001")},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Picker index 0 is sensor, any other is camera; the class also
								// selects the last scan argument.
								newBarcodeType = (which == 0) ? SensorClass.sensor : SensorClass.camera;
								doScanBarcode(StringTableManager.stringForCode("IP1002"), 0, true,
										(newBarcodeType == SensorClass.camera) ? "o" : "a");
							}
						});
			}
		});
		
		if(!UserPreferencesManager.current().isEditDevice()) {
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Decides which MAC, if any, to pass to the editor. An empty result, or text that does not
	 * parse as a barcode, gives no MAC and still opens the editor. A coordinator barcode of the
	 * chosen class supplies its MAC. Any other parsed barcode, e.g. a sensor coordinator when
	 * camera was chosen, shows the PM3001 message and opens nothing.
	 */
	private void processBarcode(String rawBarcode) {
		String mac = null;
		if(!isNullOrEmpty(rawBarcode)) {
			Barcode barcode = Barcode.parseRawBarcode(rawBarcode);
			if(barcode != null) {
				if((barcode.type == Barcode.Type.Coordinator) && (newBarcodeType == barcode.sensorClass)) {
					mac = barcode.checkpointMAC;
				} else {
					showSimpleTextForm(StringTableManager.stringForCode("ML1017"), StringTableManager.stringForCode("PM3001"));
					return;
				}
			}
		}
		// if this isn't a barcode, open the editor without a MAC
		Intent intent = new Intent(this, ActivityCoordinatorEdit.class);
		intent.putExtra("SENSOR_TYPE", newBarcodeType);
		// Passes only the numeric site id; the editor reads it with getIntExtra.
		intent.putExtra("SITE", site.id);
		// The extra is present even when mac is null, so the editor sets its MAC to null in that
		// case.
		intent.putExtra("MAC", mac);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if(resultCode == RESULT_OK) {
			processBarcode(data.getStringExtra("SCAN_RESULT"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows a waiting placeholder until the response arrives; reloading on every resume makes
		// coordinators added in the editor appear.
		listView.setAdapter(new WaitingArrayAdapter(this));

		APIParameters parms = new APIParameters();
		parms.put("siteId", site.id);
		
		new APICallGetCoordinators().execute(this, parms, new SimpleAPICallReceiver<InstallationData>() {
			@Override
			public void gotResponse(ResponseStatus status, InstallationData data) {
				SharedObjects.setInstallationData(data);
				coordinators = data.coordinators;
				buildTable();
			}
		});
	}
	
	/**
	 * Copies the sparse array into a list sorted by name with case-sensitive compareTo, then
	 * builds the adapter, attaches the search box and reapplies any search text already typed.
	 */
	private void buildTable() {
		List<Coordinator> list = new ArrayList<Coordinator>();
		for(int loop = 0; loop < coordinators.size(); loop++) {
			list.add(coordinators.valueAt(loop));
		}
		Collections.sort(list, new Comparator<Coordinator>() {
			@Override
			public int compare(Coordinator one, Coordinator two) {
				return one.name.compareTo(two.name);
			}
		});
		ListArrayAdapter<Coordinator> adapter = new ListArrayAdapter<Coordinator>(
				this, list, new ListArrayAdapter.ListArrayAdapterFiller<Coordinator>() {
			@Override
			public void createRow(ListArrayAdapter.ListViewHolder holder) {
				// The camera icon is set once per row view; fillRow only toggles its visibility
				// for camera coordinators.
				holder.image.setImageResource(R.drawable.icon_camera);// set up camera image, but allow visibility switching.

				if(narrowScreen) {
					holder.subtitle.setVisibility(View.VISIBLE);
				} else {
					holder.subtitle.setVisibility(View.GONE);
					holder.secondSubtitle.setVisibility(View.VISIBLE);
					holder.value.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void fillRow(ListArrayAdapter.ListViewHolder holder, Coordinator item) {
				holder.text.setText(item.name);
				if(item.sensorClass == SensorClass.camera) {
					holder.image.setVisibility(View.VISIBLE);
				} else {
					holder.image.setVisibility(View.GONE);
				}
				
				if(narrowScreen) {
					// The count shows only when positive, e.g. 3 gives "(3)" and 0 gives an empty
					// string.
					holder.subtitle.setText((item.CPCount > 0) ? "(" + String.valueOf(item.CPCount) + ")" : "");
				} else {
					holder.value.setText((item.CPCount > 0) ? "(" + String.valueOf(item.CPCount) + ")" : "");
				}

				holder.secondSubtitle.setText(item.description);
				
				// The second subtitle is hidden when the description is null or empty.
				if((item.description != null) && (item.description.length() > 0)) {
					holder.secondSubtitle.setVisibility(View.VISIBLE);
				} else {
					holder.secondSubtitle.setVisibility(View.GONE);
				}
			}
			
			@Override
			public boolean filter(String searchText, Coordinator item) {
				// filter by name
				return item.name.toLowerCase().indexOf(searchText) >= 0;
			}
			
			@Override
			public void rightButtonClicked(Coordinator item) {
			}
			
			@Override
			public void listItemClicked(ListArrayAdapter.ListViewHolder holder, Coordinator item) {
				Intent intent = new Intent(ActivityCoordinatorList.this, ActivityCoordinatorData.class);
				intent.putExtra("COORDINATOR_ID", item.id);
				startActivity(intent);
			}
		});
		listView.setAdapter(adapter);
		
		adapter.setSearchBox(searchBox);
		// A rebuild after resume would otherwise show the full list while the box still holds
		// text.
		if(searchBox.getSearchText().length() > 0) {
			adapter.quickSearchChanged();
		}
	}
}
