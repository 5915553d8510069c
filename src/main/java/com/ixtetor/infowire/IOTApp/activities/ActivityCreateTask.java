/*
 * Collects the fields of a new task in a table form and submits them to the server. onCreate takes
 * either a client or a visit id and fetches option lists into mDataForCreateTask; for a visit it
 * also fetches prefilled values. buildTable then draws the rows. Row clicks open pickers or date
 * and time dialogs, and their results land in fields and trigger a rebuild. The fields, not the
 * views, hold the form state, because each rebuild recreates every row. Saving validates first,
 * uploads any local pictures through ActivityUploadPictures, and only then calls saveItemInternal
 * to create the task.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Client;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallGetDataForCreateTask;
import com.ixtetor.infowire.IOTApp.service.APICallGetVisitDataForCreateTask;
import com.ixtetor.infowire.IOTApp.service.APICallUploadAndCreateTask;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityCreateTask extends ActivityWithStandardTitle {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult uses them to tell which
	 * child screen has returned.
	 */
	private int ACTIVITY_EDIT_USERGROUP = 1000;
	private int ACTIVITY_EDIT_BARCODE_TEMPLATE = 1001;
	private int ACTIVITY_EDIT_BARCODE = 1002;
	private int ACTIVITY_EDIT_PICTURES = 1003;
	private int ACTIVITY_UPLOAD_PICTURES = 1004;

	UITableView tableView;
	Client client;
	EditText edtTaskName;
	EditText edtDescription;
	EditText edtReminder;
	String taskName;
	String description;
	String reminder;
	APICallGetDataForCreateTask.Response mDataForCreateTask;
	int newUserGroupId;
	int barcodeTemplateId;
	int barcodeId;
	Date fromDate;
	Date toDate;
	int visitId; // set when the task is created from a visit

	/**
	 * Public static, and reset to a new BarcodeData on every onCreate, so its picture list starts
	 * empty for each new form. Its pictures are sent with the task in saveItemInternal.
	 */
	public static BarcodeData virtualBarcodeDataForPicture;
	/**
	 * Filled in saveItem with only the local pictures, just before ActivityUploadPictures is
	 * started.
	 */
	public static List<Picture> picturesForUpload;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_screen);

		setTitle(StringTableManager.stringForCode("SC5001"));

		client = (Client) getIntent().getSerializableExtra("CLIENT");
		// -1 is the default when no visit id is passed.
		visitId = getIntent().getIntExtra("VISIT_ID_FOR_CREATE_TASK", -1);
		// With neither a client nor a visit there is nothing to load, so the screen closes. The
		// return stops the rest of onCreate from running.
		if (client == null && visitId == -1) {
			// assertion fail
			finish();
			return;
		}

		fromDate = new Date();
		// The end time defaults to exactly 24 hours after now: 24*60*60*1000 = 86,400,000 ms. For
		// example, a start of 09:30 gives an end of 09:30 the next day.
		toDate = new Date(fromDate.getTime() + 24 * 60 * 60 * 1000);

		tableView = (UITableView) findViewById(R.id.tableView);

		Button btn = (Button) findViewById(R.id.btnSave);
		btn.setText(StringTableManager.stringForCode("NV5019"));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveItem();
			}
		});

		virtualBarcodeDataForPicture = new BarcodeData();

		// The client path sends ClientId. The visit path sends VisitId, and its response also
		// carries the client and prefilled task values. Both responses share the
		// APICallGetDataForCreateTask.Response type.
		if (client != null) {
			APIParameters params = new APIParameters();
			params.put("ClientId", client.id);

			APICallGetDataForCreateTask apiCall = new APICallGetDataForCreateTask();
			apiCall.execute(this, params, new FinishingAPICallReceiver<APICallGetDataForCreateTask.Response>() {

				@Override
				public void gotResponse(ResponseStatus statusOfResponse,
						APICallGetDataForCreateTask.Response response) {
					// The response must be stored before buildTable, which reads the option lists
					// from it.
					ActivityCreateTask.this.mDataForCreateTask = response;
					buildTable();
				}

				@Override
				public void gotError(Context ctx, int errorCode,
						String errorDescription) {

					// On a load error the message is shown, and the runnable passed in finishes
					// the activity, because the form cannot be built without the data.
					Utils.showSimpleTextForm(ctx, StringTableManager.stringForCode("ML2001"), errorDescription,
							new Runnable() {

								@Override
								public void run() {
									finish();
								}
							});

				}
			});
		} else {
			APIParameters params = new APIParameters();
			params.put("VisitId", visitId);

			APICallGetVisitDataForCreateTask apiCall = new APICallGetVisitDataForCreateTask();
			apiCall.execute(this, params, new FinishingAPICallReceiver<APICallGetDataForCreateTask.Response>() {

				@Override
				public void gotResponse(ResponseStatus statusOfResponse,
						APICallGetDataForCreateTask.Response response) {
					ActivityCreateTask.this.mDataForCreateTask = response;
					// The client is taken from the response because buildTable shows client.name
					// and saveItemInternal sends client.id.
					ActivityCreateTask.this.client = ActivityCreateTask.this.mDataForCreateTask.client; 
					ActivityCreateTask.this.taskName = ActivityCreateTask.this.mDataForCreateTask.taskName;
					ActivityCreateTask.this.barcodeId = ActivityCreateTask.this.mDataForCreateTask.barcodeId;
					ActivityCreateTask.this.barcodeTemplateId = ActivityCreateTask.this.mDataForCreateTask.barcodeTemplateId;
					ActivityCreateTask.this.description = ActivityCreateTask.this.mDataForCreateTask.taskDescription;
					ActivityCreateTask.this.reminder = ActivityCreateTask.this.mDataForCreateTask.taskReminder;
					buildTable();
				}

				@Override
				public void gotError(Context ctx, int errorCode,
						String errorDescription) {

					Utils.showSimpleTextForm(ctx, StringTableManager.stringForCode("ML2001"), errorDescription,
							new Runnable() {

								@Override
								public void run() {
									finish();
								}
							});

				}
			});
		}

	}

	/**
	 * Clears the table and adds every row again from the current field values. The click listener
	 * is reattached each time.
	 */
	public void buildTable() {
		tableView.clear();

		tableView.setClickListener(new UITableView.ClickListener() {
			// Every click first copies the edit texts into fields. Any later rebuild (dialog
			// callbacks, onActivityResult) recreates those edit texts and prefills them only from
			// these fields, so typed text would otherwise be lost.
			@Override
			public void onClick(int index) {
				// save edittext values
				taskName = edtTaskName.getText().toString().trim();
				reminder = edtReminder.getText().toString().trim();
				description = edtDescription.getText().toString().trim();

				BasicItem item = (BasicItem) tableView.getBasicItem(index);
				String title = item.getTitle();

				// Rows are identified by their displayed label text from the string table, so
				// these codes must match the ones used when the rows are added below.
				if (title.equals(StringTableManager.stringForCode("NV5015"))) {
					Intent intent = new Intent(ActivityCreateTask.this, ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", newUserGroupId);
					// The options are passed serialized. The picker can offer a "none" entry, and
					// it returns the chosen id as "SELECTED_ID".
					intent.putExtra("OPTIONS", (Serializable)mDataForCreateTask.userGroups);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE", StringTableManager.stringForCode("NV5015"));
					startActivityForResult(intent, ACTIVITY_EDIT_USERGROUP);
				}

				if (title.equals(StringTableManager.stringForCode("NV5016"))) {
					Intent intent = new Intent(ActivityCreateTask.this, ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", barcodeTemplateId);
					intent.putExtra("OPTIONS", (Serializable)mDataForCreateTask.barcodeTemplates);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE", StringTableManager.stringForCode("NV5016"));
					startActivityForResult(intent, ACTIVITY_EDIT_BARCODE_TEMPLATE);
				}

				if (title.equals(StringTableManager.stringForCode("AD1044"))) {
					Intent intent = new Intent(ActivityCreateTask.this, ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", barcodeId);
					intent.putExtra("OPTIONS", (Serializable)mDataForCreateTask.barcodes);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE", StringTableManager.stringForCode("AD1044"));
					startActivityForResult(intent, ACTIVITY_EDIT_BARCODE);
				}

				if (title.equals(StringTableManager.stringForCode("AD1045"))) {
					// Date.getYear counts years from 1900, so 1900 is added here and subtracted
					// again in onDateSet. getMonth is zero-based, as is the DatePickerDialog
					// month.
					int year = fromDate.getYear() + 1900;
					int month = fromDate.getMonth();
					int day = fromDate.getDate();

					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Only the day fields change, so the hours and minutes already chosen
							// are kept.
							fromDate.setYear(year - 1900);
							fromDate.setMonth(monthOfYear);
							fromDate.setDate(dayOfMonth);
							buildTable();
						}
					};

					new DatePickerDialog(ActivityCreateTask.this, listener, year, month, day).show();
				}
				
				// The time rows have an empty title, so they are matched by position. Counting the
				// rows added below from 0, the start-time row is at 4 and the end-time row at 6.
				// Adding or reordering rows above them shifts these indexes.
				if (index == 4) {

					TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
							fromDate.setHours(hourOfDay);
							fromDate.setMinutes(minutes);
							buildTable();
						}
					};

					int hours = fromDate.getHours();
					int minutes = fromDate.getMinutes();

					// The final true shows the picker in 24-hour mode.
					new TimePickerDialog(ActivityCreateTask.this, listener, hours, minutes, true).show();

				}

				if (title.equals(StringTableManager.stringForCode("AD1046"))) {
					int year = toDate.getYear() + 1900;
					int month = toDate.getMonth();
					int day = toDate.getDate();

					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							
							// This changes toDate only; fromDate is independent of it.
							toDate.setYear(year - 1900);
							toDate.setMonth(monthOfYear);
							toDate.setDate(dayOfMonth);
							buildTable();
						}
					};

					new DatePickerDialog(ActivityCreateTask.this, listener, year, month, day).show();
				}

				if (index == 6) {

					TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
							toDate.setHours(hourOfDay);
							toDate.setMinutes(minutes);
							buildTable();
						}
					};

					int hours = toDate.getHours();
					int minutes = toDate.getMinutes();

					new TimePickerDialog(ActivityCreateTask.this, listener, hours, minutes, true).show();

				}
			}
		});

		// client is set by this point on both paths: from the intent, or from the visit response
		// before buildTable runs.
		tableView.addBasicItem(StringTableManager.stringForCode("PL1001"), client.name);

		// The edit text references are replaced on each rebuild, and prefilled from the taskName
		// field.
		edtTaskName = addEditableItemToTable(tableView, R.layout.list_item_textbox_medium,
				StringTableManager.stringForCode("NV5014"), taskName);

		// add user group combo box
		tableView.addBasicItem(StringTableManager.stringForCode("NV5015"), "", true).setSubtitle(
				getComboString(this.mDataForCreateTask.userGroups, newUserGroupId));
		tableView.addBasicItem(StringTableManager.stringForCode("AD1045"),
				Utils.formatDate(this, fromDate), true);
		tableView.addBasicItem("", Utils.formatTime(this, fromDate), true);

		tableView.addBasicItem(StringTableManager.stringForCode("AD1046"),
				Utils.formatDate(this, toDate), true);

		tableView.addBasicItem("", Utils.formatTime(this, toDate), true);

		tableView.addBasicItem(StringTableManager.stringForCode("NV5016"), "", true).setSubtitle(
				getComboString(this.mDataForCreateTask.barcodeTemplates, barcodeTemplateId));
		tableView.addBasicItem(StringTableManager.stringForCode("AD1044"), "", true).setSubtitle(
				getComboString(this.mDataForCreateTask.barcodes, barcodeId));

		edtReminder = addEditableItemToTable(tableView, R.layout.list_item_textbox,
				StringTableManager.stringForCode("NV5017"), reminder);
		// The numeric keyboard limits input to digits. The reminder is still stored and sent as a
		// string.
		edtReminder.setInputType(InputType.TYPE_CLASS_NUMBER);
		edtDescription = addEditableItemToTable(tableView, R.layout.list_item_textbox_big_title,
				StringTableManager.stringForCode("AD1047"), description);

		// Nothing added above is displayed until commit.
		tableView.commit();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Normally only RESULT_OK is handled. The upload request is let through for any result
		// code so that its error result can be reported.
		if (resultCode == RESULT_OK || requestCode == ACTIVITY_UPLOAD_PICTURES) {
			if (requestCode == ACTIVITY_EDIT_USERGROUP) {
				// 0 is used when no id comes back. For the user group, 0 counts as unselected and
				// saveItem rejects it.
				newUserGroupId = data.getIntExtra("SELECTED_ID", 0);
			}
			if (requestCode == ACTIVITY_EDIT_BARCODE_TEMPLATE) {
				barcodeTemplateId = data.getIntExtra("SELECTED_ID", 0);
			}
			if (requestCode == ACTIVITY_EDIT_BARCODE) {
				barcodeId = data.getIntExtra("SELECTED_ID", 0);
			}
			// The upload branch returns before buildTable. An error shows a message, RESULT_OK
			// creates the task, and any other code does nothing.
			if (requestCode == ACTIVITY_UPLOAD_PICTURES) {
				if (resultCode == ActivityUploadPictures.RESULT_ERROR) {
					showSimpleTextForm(StringTableManager.stringForCode("PM9102"));
				}
				if (resultCode == RESULT_OK) {
					// create task
					saveItemInternal();
				}
				return;
			}
			// Rebuilding shows the newly selected option's text in the row subtitle.
			buildTable();
		}
	}

	/**
	 * Sends the current field values to create the task. Ids are sent as strings. The barcode
	 * template and barcode are included only when greater than 0, so "none" is left out.
	 */
	void saveItemInternal() {
		APIParameters params = new APIParameters();
		params.put("ClientId", client.id);
		params.put("TaskName", taskName);
		params.put("TaskDesc", description);
		params.put("UserGroupId", String.valueOf(newUserGroupId));
		params.put("FromDate", Utils.formatDateForSending(fromDate));
		params.put("ToDate", Utils.formatDateForSending(toDate));

		if (barcodeTemplateId > 0) {
			params.put("BarTemplateId", String.valueOf(barcodeTemplateId));
		}

		if (barcodeId > 0) {
			params.put("BarcodeId", String.valueOf(barcodeId));
		}

		params.put("TaskReminder", reminder);

		// OrgTaskId comes from the load response and is sent only when it is positive.
		if (mDataForCreateTask.orgTaskId > 0) {
			params.put("OrgTaskId", String.valueOf(mDataForCreateTask.orgTaskId));
		}
		
		// The whole picture list is sent, local and remote, not just picturesForUpload.
		params.put("pictures", virtualBarcodeDataForPicture.pictures);
		
		// The progress dialog is dismissed in both callbacks.
		final ProgressDialog progress = Utils.getStandardProgressDialog(this,
				StringTableManager.stringForCode("NV5021"));
		APICallUploadAndCreateTask apiCall = new APICallUploadAndCreateTask();
		apiCall.execute(this, params, new SimpleAPICallReceiver<String>() {

			@Override
			public void gotResponse(ResponseStatus respStatus, String resultString) {
				progress.dismiss();

				// On success the server's result text is shown, and the runnable passed in
				// finishes the screen.
				Utils.showSimpleTextForm(ActivityCreateTask.this,
						StringTableManager.stringForCode("SC5001"), resultString,
						new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});

			}

			@Override
			public void gotError(Context ctx, int errorCode, String errorDescription) {
				progress.dismiss();

				showSimpleTextForm(errorDescription);
			}
		});
	}

	void saveItem() {

		// Until the server's data has arrived there is no form to save.
		if (edtTaskName == null)
			return;

		// Reads the edit texts again so that edits made since the last row click are included.
		taskName = edtTaskName.getText().toString().trim();
		reminder = edtReminder.getText().toString().trim();
		description = edtDescription.getText().toString().trim();

		// error gathers the labels of missing required fields, joined by ", ", and they replace
		// {0} in the message. If both the name and the user group are missing, the text becomes
		// the two labels separated by a comma.
		String error = "";
		if (taskName.length() == 0) {
			error = StringTableManager.stringForCode("NV5014");
		}

		if (newUserGroupId == 0) {
			if (error.length() > 0) {
				error += ", ";
			}
			error += StringTableManager.stringForCode("NV5015");
		}

		if (error.length() > 0) {

			showSimpleTextForm(StringTableManager.stringForCode("PM8017").replace("{0}", error));

			return;
		}

		// A barcode and a barcode template cannot both be chosen. Selecting both shows a message
		// and aborts the save.
		if (barcodeId > 0 && barcodeTemplateId > 0) {
			showSimpleTextForm(StringTableManager.stringForCode("NV5020"));
			return;
		}

		// Only local pictures need uploading. For example, with 3 pictures of which 1 is local,
		// the upload screen starts with a list of 1, and the task is created later in
		// onActivityResult on RESULT_OK. With no local pictures, the task is created at once.
		if (virtualBarcodeDataForPicture.pictures.size() > 0) {
			picturesForUpload = new ArrayList<Picture>();
			for (Picture pic: virtualBarcodeDataForPicture.pictures) {
				if (pic.isLocal()) {
					picturesForUpload.add(pic);
				}
			}
			if (picturesForUpload.size() > 0) {
				Intent intent = new Intent(this, ActivityUploadPictures.class);
				intent.putExtra("TITLE", StringTableManager.stringForCode("SC5001"));
				intent.putExtra("TASK_MODE", true);
				startActivityForResult(intent, ACTIVITY_UPLOAD_PICTURES);
			} else {
				saveItemInternal();	
			}
		} else {
			saveItemInternal();
		}
		
	}

	/**
	 * The menu is cleared before the item is added, so preparing it again does not add a duplicate
	 * camera entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();

		MenuItem item = menu.add(StringTableManager.stringForCode("NV5018"));

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				Intent intent = new Intent(ActivityCreateTask.this, ActivityPicsList.class);
				intent.putExtra("TASK_MODE", true);
				// A RESULT_OK from the picture list only rebuilds the table in onActivityResult.
				startActivityForResult(intent, ACTIVITY_EDIT_PICTURES);

				return false;
			}
		});
		item.setIcon(R.drawable.icon_camera);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

}
