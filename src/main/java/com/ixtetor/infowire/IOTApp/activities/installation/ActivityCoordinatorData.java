/*
 * Shows the details of one coordinator, links to its routers, checkpoints and keepalives, and
 * offers edit and delete. onResume looks the coordinator up again in InstallationData.current() by
 * the COORDINATOR_ID extra and rebuilds both tables, so returning from another screen shows
 * whatever the shared data then holds. Delete asks for confirmation, calls the delete API and
 * closes the screen once the response comes back.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallDeleteCoordinator;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityCoordinatorData extends ActivityWithStandardTitle {

	private Coordinator coordinator;
	private UITableView _tableView;
	private UITableView _tableView2;

	@Override
	protected void onResume() {
		super.onResume();

		// This is read on every resume rather than once in onCreate; the id is 0 when the extra is
		// missing.
		int coordinatorId = getIntent().getIntExtra("COORDINATOR_ID", 0);
		coordinator = InstallationData.current().coordinators.get(coordinatorId);

		buildTable();
	}

	private void buildTable() {
		// buildTable runs on every resume, so both tables are cleared before rows are added again.
		_tableView.clear();
		// When the active branding hides fields, the sensor class, sleep and alive rows are left
		// out.
		boolean hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
		if (!hideFields)
			_tableView.addBasicItem(StringTableManager.stringForCode("NV1002"), StringTableManager.stringForCode(coordinator.sensorClass == SensorClass.camera ? "NV1004" : "NV1003"), false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(coordinator.id), false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1003"), coordinator.MAC, false);
		_tableView.addBasicItem(StringTableManager.stringForCode("PL1005"), coordinator.name, false);
		if (!hideFields) {
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1004"), String.valueOf(coordinator.sleep), false);
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1011"), String.valueOf(coordinator.alive), false);
		}
		// Type, area, SIM and location rows appear only when set. Type and area are shown through
		// getComboString with the matching lookup list. Description is tested by length, so it
		// must be non-null, and an empty one adds no row.
		if (coordinator.type != null)
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1006"), getComboString(InstallationData.current().coordinatorTypes, coordinator.type), false);
		if (coordinator.area != null)
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, coordinator.area), false);
		if (coordinator.sim != null)
			_tableView.addBasicItem(StringTableManager.stringForCode("NV5006"), coordinator.sim);
		if (coordinator.description.length() > 0)
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1008"), coordinator.description);
		// Longitude is printed before latitude, e.g. "34.78 , 32.08".
		if (coordinator.location != null)
			_tableView.addBasicItem(StringTableManager.stringForCode("PL1009"), String.valueOf(coordinator.location.longitude) + " , " + String.valueOf(coordinator.location.latitude));

		_tableView.commit();
		
		_tableView2.setClickListener(new UITableView.ClickListener() {
			@Override
			public void onClick(int index) {
				// The index follows the order the rows are added below: 0 routers (ML1023), 1
				// checkpoints (ML1019), 2 keepalives (NV5012). Reordering those rows means
				// changing these checks too.
				if (index == 0) {
					Intent intent = new Intent(ActivityCoordinatorData.this, ActivityRouterList.class);
					intent.putExtra("COORDINATOR_ID", coordinator.id);
			    	startActivity(intent);						
				}
				if (index == 1) {
					Intent intent = new Intent(ActivityCoordinatorData.this, ActivityCheckpointList.class);
					intent.putExtra("COORDINATOR_ID", coordinator.id);
			    	startActivity(intent);						
				}
				if (index == 2) {
					Intent intent = new Intent(ActivityCoordinatorData.this, ActivityKeepaliveList.class);
					// The keepalive list gets a Barcode built from the coordinator itself, typed
					// as Coordinator, with its MAC in checkpointMAC and its sensor class.
					Barcode barcode = new Barcode();
					barcode.checkpointMAC = coordinator.MAC;
					barcode.sensorClass = coordinator.sensorClass;
					barcode.type = Barcode.Type.Coordinator;
					intent.putExtra("BARCODE", barcode);
			    	startActivity(intent);									
				}
			}
		});

		_tableView2.clear();
		_tableView2.addBasicItem(StringTableManager.stringForCode("ML1023"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
		_tableView2.addBasicItem(StringTableManager.stringForCode("ML1019"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
		_tableView2.addBasicItem(StringTableManager.stringForCode("NV5012"), BasicItem.BasicItemAccessoryType.disclosureIndicator);
		_tableView2.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_installation_item);
		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode("SC2006")));
		_tableView = (UITableView) findViewById(R.id.tableView);
		_tableView2 = (UITableView) findViewById(R.id.tableView2);
		Button btnEdit = (Button)findViewById(R.id.btnEdit);
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		btnEdit.setText(StringTableManager.stringForCode("ML1020"));
		btnDelete.setText(StringTableManager.stringForCode("ML1021"));
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityCoordinatorData.this, ActivityCoordinatorEdit.class);
				// The whole coordinator object goes in as an extra, so it must be Serializable or
				// Parcelable to fit the intent.
				intent.putExtra("COORDINATOR", coordinator);
				startActivity(intent);	
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.confirm(ActivityCoordinatorData.this, StringTableManager.stringForCode("ML1021"), StringTableManager.stringForCode("PM3003"), 
						new Runnable() {
							@Override
							public void run() {
								APIParameters params = new APIParameters();
								// This runs only after the user confirms; the coordinator is
								// deleted by id and the screen finishes when the response arrives.
								params.put("coordinatorId", coordinator.id);
								new APICallDeleteCoordinator().execute(ActivityCoordinatorData.this, params, new SimpleAPICallReceiver<Void>(){
									@Override
									public void gotResponse(ResponseStatus status, Void theResponse) {
										ActivityCoordinatorData.this.finish();								
									}
								});		
							}
				});
				
			}
		});
		// When isEditDevice is false, the bottom layout is hidden with GONE.
		if (!UserPreferencesManager.current().isEditDevice())
			findViewById(R.id.layoutBottom).setVisibility(View.GONE);
	}

}
