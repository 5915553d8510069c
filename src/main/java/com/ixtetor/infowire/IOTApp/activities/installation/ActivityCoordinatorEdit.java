/*
 * Edits one coordinator in a form table. It either creates a new one or updates the one passed in
 * the intent under "COORDINATOR". onCreate chooses add mode when that extra is absent and seeds a
 * new coordinator from the installation defaults and any scanned MAC. buildTable then creates the
 * rows and keeps references to their text boxes. The save button checks the required boxes and
 * copies box text into the coordinator. It may wait for a GPS fix, then sends an add or update
 * call and stores the result in the shared installation data before finishing. Type and area are
 * picked in ActivityComboBox and applied in onActivityResult, which rebuilds the table.
 */
package com.ixtetor.infowire.IOTApp.activities.installation;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityComboBox;
import com.ixtetor.infowire.IOTApp.activities.ActivityWithStandardTitle;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.SerializableLocation;
import com.ixtetor.infowire.IOTApp.model.enums.SensorClass;
import com.ixtetor.infowire.IOTApp.model.installation.Coordinator;
import com.ixtetor.infowire.IOTApp.model.installation.InstallationData;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.installation.APICallAddCoordinator;
import com.ixtetor.infowire.IOTApp.service.installation.APICallUpdateCoordinator;
import com.ixtetor.infowire.managers.GPSManagerNew;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.Serializable;

public class ActivityCoordinatorEdit extends ActivityWithStandardTitle {
	
	private UITableView tableView;
	/**
	 * Assigned by buildTable, so each rebuild replaces them and save reads whatever the latest
	 * build created; txtSleep and txtAlive are only assigned when hideFields is false.
	 */
	private EditText txtMAC, txtSleep, txtAlive, txtName, txtSim, txtDescription;
	/**
	 * Chooses the add or update API call, the title and button text, and whether the read-only id
	 * row is shown.
	 */
	boolean addMode;
	private Coordinator coordinator;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to know which
	 * field a combo-box result sets.
	 */
	private int ACTIVITY_EDIT_TYPE = 1000, ACTIVITY_EDIT_AREA = 1001;
	/**
	 * Taken from the active branding; when true the sensor class, sleep and alive rows are left
	 * out, and validation and save skip sleep and alive.
	 */
	boolean hideFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_screen);
		
		hideFields = UserPreferencesManager.current().getActiveBranding().getHideFields();
		
		coordinator = (Coordinator) getIntent().getSerializableExtra("COORDINATOR");
		// A missing extra gives null, so add mode exactly when no coordinator was handed in.
		addMode = (coordinator == null);
		
		if(addMode) {
			coordinator = new Coordinator();
			coordinator.sleep = InstallationData.current().defaultCoordinatorSleep;
			coordinator.alive = InstallationData.current().defaultCoordinatorAlive;
			coordinator.sensorClass = (SensorClass) getIntent().getSerializableExtra("SENSOR_TYPE");
			if(getIntent().hasExtra("MAC")) {
				coordinator.MAC = getIntent().getStringExtra("MAC");
			}
			// The name starts as the MAC, which is null when no MAC extra was given.
			coordinator.name = coordinator.MAC;
		}
		setTitle(StringTableManager.stringForCode(StringTableManager.stringForCode(addMode ? "SC2005" : "SC2007")));
		
		tableView = (UITableView) findViewById(R.id.tableView);
		
		// set up buttons
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText(StringTableManager.stringForCode( addMode ? "ML1017" : "ML1022"));
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveItem();
			}
		});

		buildTable();
	}
	
	/**
	 * Collects the labels of every empty required box into one comma-joined list, e.g. empty MAC
	 * and name give "<PL1003 text>, <PL1005 text>", which replaces {0} in the PM8017 message; only
	 * with no missing fields does it copy the boxes into the coordinator and go on to send.
	 */
	private void saveItem() {
		String message = "";
		if(txtMAC.getText().toString().trim().length() == 0) {
			message = StringTableManager.stringForCode("PL1003");
		}
		if(txtName.getText().toString().trim().length() == 0) {
			if(message.length() > 0) {
				message += ", ";
			}
			message += StringTableManager.stringForCode("PL1005");
		}
		if(!hideFields) {
			String sleep = txtSleep.getText().toString().trim();
			String alive = txtAlive.getText().toString().trim();
			if(sleep.length() == 0) {
				if(message.length() > 0) {
					message += ", ";
				}
				message += StringTableManager.stringForCode("PL1004");
			}
			if(alive.length() == 0) {
				if(message.length() > 0) {
					message += ", ";
				}
				message += StringTableManager.stringForCode("PL1011");
			}
		}
		if(message.length() > 0) {
			showSimpleTextForm(StringTableManager.stringForCode("PM8017").replace("{0}", message));
		} else {
			save();

			// With GPS enabled a location fix is requested first; if the manager is not searching,
			// the send goes ahead at once with whatever last location exists.
			if(UserPreferencesManager.current().isUseGps()) {
				GPSManagerNew.current().startGettingLocation(this);
				if(GPSManagerNew.current().isSearchingLocation) {
					final android.app.ProgressDialog dlg = android.app.ProgressDialog.show(this,
							StringTableManager.stringForCode("ML1008"),
							StringTableManager.stringForCode("ML2012"));
					final android.os.Handler handler = new android.os.Handler();
					seconds = 0;
					// Polls once a second on the main thread through the handler; run() is called
					// directly, so the first check is immediate, and polling stops after 20
					// retries or as soon as a location exists.
					new Runnable() {
						@Override
						public void run() {
							if((seconds < 20) && (GPSManagerNew.current().getLastLocation() == null)) {
								handler.postDelayed(this, 1000);
								seconds++;
							} else {
								dlg.dismiss();
								// Still no fix: the user is asked, and the coordinator is only
								// sent if they confirm.
								if(GPSManagerNew.current().getLastLocation() == null) {
									// failed to get it, so ask the user if they want to do this.
									showSimpleTextForm(StringTableManager.stringForCode("ML1008"), StringTableManager.stringForCode("NV2506"),
											new Runnable() {
										@Override
										public void run() {
											sendToServer();
										}
									});
								} else {
									// got it.
									sendToServer();
								}
							}
						}
					}.run();
				} else {
					sendToServer();
				}
			} else {
				sendToServer();
			}
		}
	}
	
	/**
	 * Retry counter for the GPS polling runnable, reset to zero before each poll starts.
	 */
	private int seconds;
	
	/**
	 * Attaches the latest GPS location. Add mode also sends the site id, which is 0 when the
	 * intent has no SITE extra. The add response supplies the new id, which is written into the
	 * coordinator. In both modes the coordinator is then stored in the shared coordinators map
	 * under its id.
	 */
	private void sendToServer() {
		coordinator.location = SerializableLocation.fromLocation(GPSManagerNew.current().getLastLocation());
		APIParameters parms = new APIParameters();
		parms.put("coordinator", coordinator);
		if(addMode) {
			parms.put("siteId", getIntent().getIntExtra("SITE", 0));
			new APICallAddCoordinator().execute(this, parms, new SimpleAPICallReceiver<Integer>() {
				@Override
				public void gotResponse(ResponseStatus status, Integer coordinatorId) {
					coordinator.id = coordinatorId;
					InstallationData.current().coordinators.put(coordinator.id, coordinator);
					finish();
				}
			});
		} else {
			new APICallUpdateCoordinator().execute(this, parms, new SimpleAPICallReceiver<Void>() {
				@Override
				public void gotResponse(ResponseStatus status, Void unused) {
					InstallationData.current().coordinators.put(coordinator.id, coordinator);
					finish();
				}
			});
		}
	}
	
	/**
	 * Copies the boxes into the coordinator; an empty sleep or alive box becomes -1, the same
	 * value buildTable shows as an empty box.
	 */
	private void save() {
		coordinator.MAC = txtMAC.getText().toString();
		if(!hideFields) {
			coordinator.sleep = (txtSleep.getText().length() > 0) ? Integer.valueOf(txtSleep.getText().toString()) : -1;
			coordinator.alive = (txtAlive.getText().length() > 0) ? Integer.valueOf(txtAlive.getText().toString()) : -1;
		}
		coordinator.name = txtName.getText().toString();
		coordinator.sim = txtSim.getText().toString();
		coordinator.description = txtDescription.getText().toString();
	}
	
	/**
	 * Clears and refills the table from the coordinator's current fields. Clicks are matched by
	 * row title against the localized strings, so only the type and area rows react. Each of them
	 * opens a combo box with the current selection and a "none" option.
	 */
	private void buildTable() {
		tableView.clear();

		tableView.setClickListener(new UITableView.ClickListener() {
			@Override
			public void onClick(int index) {
				BasicItem item = (BasicItem) tableView.getBasicItem(index);
				
				String title = item.getTitle();
				
				if(title.equals(StringTableManager.stringForCode("PL1006"))) {
					Intent intent = new Intent(ActivityCoordinatorEdit.this, ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", coordinator.type);
					intent.putExtra("OPTIONS", (Serializable) InstallationData.current().coordinatorTypes);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE", StringTableManager.stringForCode("PL1006"));
					startActivityForResult(intent, ACTIVITY_EDIT_TYPE);
				}
				
				if(title.equals(StringTableManager.stringForCode("PL1007"))) {
					Intent intent = new Intent(ActivityCoordinatorEdit.this, ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", coordinator.area);
					intent.putExtra("OPTIONS", (Serializable) InstallationData.current().areas);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE", StringTableManager.stringForCode("PL1007"));
					startActivityForResult(intent, ACTIVITY_EDIT_AREA);
				}
				
				if(addMode) {
				}
				
			}
		});
		
		if(!hideFields) {
			tableView.addBasicItem(StringTableManager.stringForCode("NV1002"),
					(coordinator.sensorClass == SensorClass.camera) ?
					StringTableManager.stringForCode("NV1004") : StringTableManager.stringForCode("NV1003"), false);
		}
		// note - this isn't editable.
		if(!addMode) {
			tableView.addBasicItem(StringTableManager.stringForCode("PL1010"), String.valueOf(coordinator.id), false);
		}
		txtMAC = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1003"), coordinator.MAC);
		// MAC entry is capped at 16 characters.
		txtMAC.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
		txtName = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("PL1005"), coordinator.name);
		if(!hideFields) {
			txtSleep = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("PL1004"),
					(coordinator.sleep == -1) ? "" : String.valueOf(coordinator.sleep));
			txtSleep.setInputType(InputType.TYPE_CLASS_NUMBER);
			// At most 9 digits, so the value always fits an int.
			txtSleep.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
			txtAlive = addEditableItemToTable(tableView, R.layout.list_item_textbox, StringTableManager.stringForCode("PL1011"),
					(coordinator.alive == -1) ? "" : String.valueOf(coordinator.alive));
			txtAlive.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtAlive.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		}
		// Type and area rows are clickable and show the name of the selected option from the
		// installation lists.
		tableView.addBasicItem(StringTableManager.stringForCode("PL1006"), getComboString(InstallationData.current().coordinatorTypes, coordinator.type), true);
		tableView.addBasicItem(StringTableManager.stringForCode("PL1007"), getComboString(InstallationData.current().areas, coordinator.area), true);
		txtSim = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium, StringTableManager.stringForCode("NV5006"), coordinator.sim);
		txtDescription = addEditableItemToTable(tableView, R.layout.list_item_textbox_big_title, StringTableManager.stringForCode("PL1008"), coordinator.description);

		tableView.commit();
	}

	/**
	 * A returned id of -1 (the default when absent) means "none" and is stored as null; e.g.
	 * picking area 5 sets area to 5. The table is then rebuilt to show the new choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if(resultCode == RESULT_OK) {
			int selected = data.getIntExtra("SELECTED_ID", -1);
			Integer id = (selected == -1) ? null : selected;
			
			if(requestCode == ACTIVITY_EDIT_AREA) {
				coordinator.area = id;
			}
			if(requestCode == ACTIVITY_EDIT_TYPE) {
				coordinator.type = id;
			}
			buildTable();
		}
	}

	
	/**
	 * Copies box text into the coordinator when leaving, so edits survive the rebuild that follows
	 * a combo-box result.
	 */
	@Override
	public void onPause() {
		save();
		super.onPause();
	}
}
