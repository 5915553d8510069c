/*
 * Shows and records the data for one scanned barcode inside the current visit. If no visit is open
 * yet, it asks the server for tasks tied to the barcode, lets the user pick one or go on without
 * one, then has the server create the visit and stores it as the active visit before building the
 * screen. initScreen fills two tables and a value field from the matching BarcodeData, and that
 * object is shared state read by nearly every method. It stays null until initScreen finds it.
 * doSave validates, may wait for a GPS fix, writes the value, location and report flags, persists
 * the visit, then navigates away.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.BasicItem.BasicItemAccessoryType;
import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.BarcodeData.ScoreType;
import com.ixtetor.infowire.IOTApp.model.Choice;
import com.ixtetor.infowire.IOTApp.model.MessageGroup;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.SerializableLocation;
import com.ixtetor.infowire.IOTApp.model.Task;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICallCreateAndDownloadNormalizedData;
import com.ixtetor.infowire.IOTApp.service.APICallGetLastVisitCall;
import com.ixtetor.infowire.IOTApp.service.APICallGetTasksByBarcode;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.GPSManagerNew;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityBarcodeVisit extends ActivityWithStandardTitle {

	/**
	 * Read from the "BARCODE" intent extra; onCreate finishes the activity when it is missing, so
	 * later code can use it unchecked.
	 */
	public Barcode barcode;
	/**
	 * The current visit's entry for this barcode, set by initScreen; null while the visit is still
	 * being created or when the barcode is not part of the visit.
	 */
	public BarcodeData barcodeData;

	private UITableView tableView;
	private UITableView tableView2;
	private Button btnSave;
	EditText txtValue;
	/**
	 * Text typed into the value field, captured in onPause and put back in onResume, because
	 * onResume rebuilds the second table and that rewrites the field from the stored value.
	 */
	private String lastValue;
	
	/**
	 * Tick counter for the GPS wait loop in doSave; reset to 0 on each save and capped at 20 ticks
	 * of one second each.
	 */
	int seconds = 0;
	/**
	 * Task chosen for the new visit, from the "TASK_ID" extra or the task list result; 0 means
	 * none, which makes createVisit ask the server for tasks first.
	 */
	int taskId = 0;
	
	/**
	 * Request code passed to ActivityTaskList; onActivityResult does not check it and treats any
	 * OK result as a task choice.
	 */
	int REQUEST_SELECT_TASK = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_barcode_visit);
		this.setTitle(StringTableManager.stringForCode("SC1005"));
		barcode = (Barcode)getIntent().getSerializableExtra("BARCODE");
		taskId = getIntent().getIntExtra("TASK_ID", 0);
		if(barcode == null) {
			finish();
			return;
		}
		if(Visit.current() == null) {
			createVisit();
		} else {
			initScreen();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initScreen() {
		Visit visit = Visit.current();
		barcodeData = visit.getBarcodeDataByBarcode(barcode);
		
		if (barcodeData == null) {
			Utils.showSimpleTextForm(this, "", StringTableManager.stringForCode("PM7000"),new Runnable() {
				
				@Override
				public void run() {
					ActivityBarcodeVisit.this.finish();
				}
			});
			return;
		}
		
		tableView = (UITableView) findViewById(R.id.tableView);
		tableView2 = (UITableView) findViewById(R.id.tableView2);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText(StringTableManager.stringForCode("ML1008"));
		
		tableView.clear();
		if(visit.taskName.length() > 0)
		{
			tableView.addBasicItem(StringTableManager.stringForCode("AD1050"), visit.taskName, "");
		}
		// Names longer than 18 characters get a clickable disclosure row that opens
		// ActivityBarcodeMoreInfo, so the full name can be read there; shorter names are shown in
		// place.
		if (barcodeData.name != null && barcodeData.name.length() > 18) {
			BasicItem item = new BasicItem(StringTableManager.stringForCode("AD1005"), barcodeData.name);
			item.setAccessoryType(BasicItemAccessoryType.disclosureIndicator);
			item.setClickable(true);
			tableView.addBasicItem(item);
		} else {
			tableView.addBasicItem(StringTableManager.stringForCode("AD1005"), barcodeData.name, true);
		}
		// Only the first 8 characters of the last-visit stamp are shown; stamps shorter than 8 are
		// skipped, so substring cannot throw.
		if((barcodeData.lastVisitTimeStamp != null) && (barcodeData.lastVisitTimeStamp.length() >= 8))
		{			
			BasicItem item = new BasicItem(StringTableManager.stringForCode("AD9108"), "", false);
			item.setValue(barcodeData.lastVisitTimeStamp.substring(0,8));
			item.setTitleColor(Color.RED);
			tableView.addBasicItem(item);
		}
		
		// The info row is clickable only when hasInfo is true; clicks on it reach the web-page
		// branch of the listener below.
		tableView.addBasicItem(StringTableManager.stringForCode("AD1048"), StringTableManager.stringForCode(barcodeData.hasInfo ? "AD1018" : "AD1019"), barcodeData.hasInfo);
		if(!TextUtils.isEmpty(barcodeData.brand))
		{
			tableView.addBasicItem(StringTableManager.stringForCode("NV5002"), barcodeData.brand);
		}
		if (barcodeData.description != null && barcodeData.description.length() > 0) {
			tableView.addBasicItem(StringTableManager.stringForCode("AD4006"), barcodeData.description, null);
		}

		// Custom cell for the value field, with icons for mandatory and close-visit barcodes shown
		// only when those flags are set.
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout cell = (RelativeLayout) mInflater.inflate(R.layout.barcode_visit_value, null);
		cell.findViewById(R.id.imgMandatory).setVisibility(barcodeData.isMandatory ? View.VISIBLE : View.GONE);
		cell.findViewById(R.id.imgCloseVisit).setVisibility(barcodeData.isCloseVisit ? View.VISIBLE : View.GONE);
		ViewItem tableViewCell = new ViewItem(cell);
		tableView.addViewItem(tableViewCell);
		
		((TextView)cell.findViewById(R.id.title)).setText(StringTableManager.stringForCode("AD1009"));
		txtValue = (EditText) cell.findViewById(R.id.textBox);
		Button btnShowScale = ((Button) cell.findViewById(R.id.btnShowScale));
		// The scale button appears only when the scale has a name, and opens ActivityBarcodeScale
		// with the scale intervals.
		if (!isNullOrEmpty(barcodeData.scale.scaleName)) {
			btnShowScale.setVisibility(View.VISIBLE);
			btnShowScale.setText(barcodeData.scale.scaleName);
		} else
			btnShowScale.setVisibility(View.GONE);
		
		btnShowScale.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityBarcodeVisit.this, ActivityBarcodeScale.class);
				i.putExtra("INTERVALS", (Serializable) barcodeData.scale.scaleIntervals);
				startActivity(i);
			}
		});

		// Integer scales accept signed whole numbers only; every other scale type also accepts
		// decimals.
		if (barcodeData.scale.scaleValueType == BarcodeData.ScaleValueType.integerValue)
			txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else
			txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		
		// The hint shows the allowed range, e.g. an integer scale from 0 to 10 gives the hint
		// "0..10".
		if (barcodeData.isValueMandatory()) {
			if (barcodeData.scale.scaleValueType == BarcodeData.ScaleValueType.integerValue)
				txtValue.setHint(String.valueOf(barcodeData.scale.lowRange.intValue()) + ".." + String.valueOf(barcodeData.scale.highRange.intValue()));
			else
				txtValue.setHint(barcodeData.scale.lowRange.toString() + ".." + barcodeData.scale.highRange.toString());

		}
		
		// Scored barcodes get their value from the questions, so the field is locked and this hint
		// replaces any range hint.
		if(barcodeData.scoreType != ScoreType.None) {
			txtValue.setEnabled(false);
			txtValue.setHint(StringTableManager.stringForCode("4000"));
		}
		
		
		// Rows are told apart by comparing their title with the localized name title; any other
		// clicked row opens a web page built from the environment URL, e.g.
		// urlWap?PhoneId=…&UserId=<mobile token>&ScreenName="Barcode_Info"&BarcodeId=<id>.
		tableView.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {
				if (((BasicItem) tableView.getBasicItem(index)).getTitle().equals(StringTableManager.stringForCode("AD1005"))) {
					Intent i = new Intent(ActivityBarcodeVisit.this, ActivityBarcodeMoreInfo.class);
					i.putExtra("BARCODE", barcode);
					startActivity(i);
				} else {
					
					Uri mURL = Uri.parse(UserPreferencesManager.current().getObjEnv().urlWap.trim() + 
							"?PhoneId=" + UserPreferencesManager.current().getPhoneId() +
							"&UserId=" + UserPreferencesManager.current().getMobileToken() + 
							"&ScreenName=\"Barcode_Info\"" +
							"&BarcodeId=" + String.valueOf(barcodeData.id));
					Intent i = new Intent(Intent.ACTION_VIEW, mURL);
					startActivity(i);
				}								
			}
		});

		// Commit only after every item has been added, so the table is drawn with all rows.
		tableView.commit();

		// Must run after txtValue is assigned, because createTableView2 writes the stored value
		// into it.
		createTableView2();

		// Dispatches on the row title; each row opens a sub-screen for this barcode, and onResume
		// refreshes the counts when the user returns.
		tableView2.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {
				String where = ((BasicItem) tableView2.getBasicItem(index)).getTitle();
				if (where.equals(StringTableManager.stringForCode("AD1010"))) {
					Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityAudit.class);
					intent.putExtra("BARCODE", barcode);
					startActivity(intent);
				}
				if (where.equals(StringTableManager.stringForCode("AD1011"))) {
					Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityMessages.class);
					intent.putExtra("BARCODE", barcode);
					startActivity(intent);
				}
				if (where.equals(StringTableManager.stringForCode("AD1012"))) {
					Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityPicsList.class);
					intent.putExtra("BARCODE", barcode);
					startActivity(intent);
				}

			}
		});
		
		// A plain save stays in the visit; only the close-visit menu item saves with
		// continueToClose set.
		btnSave.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave(false);
			}
		});
		
		
		// For scored barcodes, save stays disabled until at least one question is answered.
		setSaveButtonEnabledState();

	}
	
	private void createTableView2() {
		// onResume can run before initScreen has found the views, for example while the visit is
		// still being created; in that case there is nothing to rebuild.
		if(tableView2 == null)
		{
			return;
		}
		tableView2.clear();
		
		// The stored current value wins, then the default value, else the field is empty.
		if (!Utils.isNullOrEmpty(barcodeData.currentValue))
			txtValue.setText(barcodeData.currentValue.toString());
		else if (barcodeData.defaultValue != null)
			txtValue.setText(barcodeData.defaultValue.toString());
		else
			txtValue.setText("");
		
		// Hidden scores are never displayed: any non-empty value is replaced by a placeholder
		// text.
		if(barcodeData.scoreType == ScoreType.Hidden &&  txtValue.getText().length() > 0) {
			txtValue.setText(StringTableManager.stringForCode("4001"));
		}
		
		
		// The questions row shows answered over total, e.g. 3 of 5 answered gives "3 / 5", plus a
		// mandatory icon if any question is mandatory.
		if (barcodeData.questions.size() != 0) {
			int n = 0;
			for (Question q : barcodeData.questions) {
				if(q.isAnswered) {
					n++;
				}
			}
			

			BasicItem item = new BasicItem(StringTableManager.stringForCode("AD1010"));
			item.setClickable(true);
			item.setAccessoryType(BasicItemAccessoryType.disclosureIndicator);
			item.setValue(String.format("%d / %d", n, barcodeData.questions.size()));
			for (Question q : barcodeData.questions) {
				if (q.questionDefinition.mandatory) {
					item.setDrawable(R.drawable.icon_mandatory);
					break;
				}
			}

			tableView2.addBasicItem(item);
		}
		MessageGroup messageGroup = barcodeData.getMessageGroup();
		// The messages row appears only when the barcode has a non-empty message group.
		if (messageGroup != null && messageGroup.size() > 0) {

			tableView2.addBasicItem(StringTableManager.stringForCode("AD1011"),
					String.format("%d / %d", barcodeData.selectedMessages.size(), barcodeData.getMessageGroup().size()), true);
		}
		// The pictures row is always shown, counted against a fixed 20, e.g. "4 / 20".
		tableView2.addBasicItem(StringTableManager.stringForCode("AD1012"),
				String.format("%d / 20", barcodeData.pictures.size()), true);

		tableView2.commit();		
	}
	
	/**
	 * Nothing is saved if validation fails. When GPS is not searching, the save happens at once;
	 * otherwise a progress dialog stays up while the code polls for a fix.
	 */
	private void doSave(final boolean continueToClose) {
		if (!validate())
			return;

		if(!GPSManagerNew.current().isSearchingLocation) {
			saveVisit(continueToClose);
		} else {
			final ProgressDialog dlg = ProgressDialog.show(this, StringTableManager.stringForCode("ML1008"), StringTableManager.stringForCode("ML2012"));
			final Handler handler = new Handler();
			seconds =0;
			// Wait up to 20 seconds for a location fix before saving
			new Runnable() {
				
				@Override
				public void run() {

					// Runs once at once, then reposts itself every 1000 ms on the main thread
					// until a location exists or 20 ticks have passed. It then saves even without
					// a location, and saveVisit warns about that.
					if(seconds < 20 && GPSManagerNew.current().getLastLocation() == null) {
						seconds ++;
						handler.postDelayed(this, 1000);
					} else {
						try {
							dlg.dismiss();
							saveVisit(continueToClose);
						} catch(Exception ex) {
							
						}
					}
					
				}
			}.run();
		}
	}
	
	private void saveVisit(final boolean continueToClose) {
		// Stores whatever location GPSManagerNew last had at this moment.
		barcodeData.barcodeLocation = SerializableLocation.fromLocation(GPSManagerNew.current().getLastLocation());

		// The used flag is written when it is true or when the barcode was not yet reported, so
		// reopening a reported barcode without the extra keeps its earlier flag.
		boolean barcodeUsed = getIntent().getBooleanExtra("BARCODE_USED", false);


		if (barcodeUsed || !barcodeData.isReported)
			barcodeData.barcodeUsed = barcodeUsed;

		// Unscored barcodes take the typed text; scored ones compute the value from their answers.
		if (barcodeData.scoreType == ScoreType.None) {
			barcodeData.currentValue = txtValue.getText().toString();
		}
		else {
			barcodeData.calculateScoredValueIfNeeded();
		} 



		// Unscored barcodes always count as reported; scored ones only once a question is
		// answered.
		if (barcodeData.scoreType == ScoreType.None) {
			barcodeData.isReported = true;
		} else {
			boolean anyQuestionAnswered = barcodeData.anyQuestionAnswered();
			barcodeData.isReported = anyQuestionAnswered;
		}

		barcodeData.reportTime = new Date();

		// The scan image is attached only once, and only when saveBarcodePic is set and the intent
		// carries image bytes; an existing image is kept.
		if (barcodeData.barcodeScanImage == null) {
			if (barcodeData.saveBarcodePic && getIntent().hasExtra("BARCODE_IMAGE")) {
				byte[] barcodeImage = (byte[]) getIntent().getSerializableExtra("BARCODE_IMAGE");
				barcodeData.barcodeScanImage = new Picture(barcodeImage);
			} else {
				barcodeData.barcodeScanImage = null;
			}
		}

		// Persisted before the warning dialog and navigation, so leaving the screen cannot lose
		// the save.
		Visit.saveCurrent();

		// With GPS enabled but no fix, the user is warned and navigation continues after the
		// dialog closes.
		if (barcodeData.barcodeLocation == null && UserPreferencesManager.current().isUseGps()) {
			showSimpleTextForm(StringTableManager.stringForCode("ML1008"), StringTableManager.stringForCode("PM9105"), new Runnable() {
				@Override
				public void run() {
					finishSave(continueToClose);
				}
			});
		} else {
			finishSave(continueToClose);
		}
		
		
	}
	
	/**
	 * Close-visit saves go on to ActivityCloseVisit. Otherwise a visit holding a single barcode
	 * returns to ActivityMain, with CLEAR_TOP removing the activities above it; with more barcodes
	 * this screen just closes to the previous one.
	 */
	private void finishSave(boolean continueToClose) {
		if (continueToClose) {
			Intent i = new Intent(ActivityBarcodeVisit.this, ActivityCloseVisit.class);
			startActivity(i);
			finish();
		} else {
			if (Visit.current().barcodes.size() == 1) {
				Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				finish();
			}
			overridePendingTransition(R.anim.enter, R.anim.leave);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (txtValue != null)
			lastValue = txtValue.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(Visit.hasOpenVisit()) {
			Visit.saveCurrent();
			createTableView2();
			if (lastValue != null) {
				if(barcodeData.scoreType == ScoreType.None) {
					txtValue.setText(lastValue);
				}
			}
		}
		
		setSaveButtonEnabledState();
		invalidateOptionsMenu();
		
		if(UserPreferencesManager.current().isUseGps()) {
			GPSManagerNew.current().startGettingLocation(this);
		}
	}
	
	/**
	 * Only scored barcodes are gated; unscored barcodes leave the button as it is.
	 */
	private void setSaveButtonEnabledState() {
		if (barcodeData == null) return;
		if (barcodeData.scoreType != ScoreType.None) {
			btnSave.setEnabled(barcodeData.anyQuestionAnswered());
		}
	}

	@Override
	public void onBackPressed() {
		Visit.saveCurrent();
		super.onBackPressed();
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data.hasExtra("TASK_ID"))
				taskId = data.getIntExtra("TASK_ID", 0);
			
			createVisitInternal();
		} else {
			finish();
		}
	}
	

	
	/**
	 * A known task skips the lookup. Otherwise the server is asked for tasks for this barcode id,
	 * serial and current timestamp.
	 */
	private void createVisit() {
		if(taskId != 0) {
			createVisitInternal();
		} else {
			
		
		APIParameters parameters = new APIParameters();
		parameters.put("barcodeId", Integer.valueOf(barcode.id).toString());
		parameters.put("barcodeSerial", barcode.serial);
		parameters.put("date", Utils.getTimeStamp());
		

		final ProgressDialog progress = Utils.getStandardProgressDialog(this);

		APICallGetTasksByBarcode service = new APICallGetTasksByBarcode();
		service.execute(this, parameters, new SimpleAPICallReceiver<List<Task>>() {
			@Override
			public void gotResponse(ResponseStatus status, List<Task> response) {
				progress.dismiss();
				
				
				//There are no tasks, we can create a default visit
				if(response.size() == 0) {
					createVisitInternal();
				}
				else {
					//We have existing tasks, the user decides whether to pick one or create a default visit
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBarcodeVisit.this);
					builder.setTitle(StringTableManager.stringForCode("SC1005"))
					.setMessage(StringTableManager.stringForCode("PM9104"))
					.setCancelable(true);

					// Opens the task list in selection mode with the returned tasks; the choice
					// comes back through onActivityResult.
					builder.setPositiveButton(StringTableManager.stringForCode("NV5007"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityTaskList.class);
							intent.putExtra(ActivityTaskList.SELECT_TASK_MODE, true);
							intent.putExtra(ActivityTaskList.TASKS, (Serializable)response);
							startActivityForResult(intent, REQUEST_SELECT_TASK);
						}
					});

					// Creates the visit with taskId still 0, meaning no task.
					builder.setNegativeButton(StringTableManager.stringForCode("AD9111"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							createVisitInternal();
						}
					});

					// Dismissing the dialog without a choice abandons the barcode screen.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();

						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				} 				
				
			}

			// Without a visit the screen cannot work, so it closes after the error message.
			@Override
			public void gotError(Context context, int retCode, String message) {
				progress.dismiss();
				Utils.showSimpleTextForm(context, StringTableManager.stringForCode("ML2001"), message, new Runnable() {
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
	 * Sends barcode id, serial and taskId (possibly 0). On success the returned visit is stored as
	 * the active visit before initScreen builds the screen; then GPS is started.
	 */
	private void createVisitInternal() {
		APIParameters parameters = new APIParameters();
		parameters.put("barcodeId", Integer.valueOf(barcode.id).toString());
		parameters.put("taskId",taskId);
		parameters.put("barcodeSerial", barcode.serial);
		final ProgressDialog progress = Utils.getStandardProgressDialog(this, StringTableManager.stringForCode("PM8005"));

		APICallCreateAndDownloadNormalizedData service = new APICallCreateAndDownloadNormalizedData();
		service.execute(this, parameters, new SimpleAPICallReceiver<Visit>() {
			@Override
			public void gotResponse(ResponseStatus status, Visit response) {
				progress.dismiss();
				// The menu depends on an open visit, so it is rebuilt now that one exists.
				invalidateOptionsMenu();
				SharedObjects.setActiveVisit(response);
				
				initScreen();
				if(UserPreferencesManager.current().isUseGps()) {
					GPSManagerNew.current().startGettingLocation(ActivityBarcodeVisit.this);
				}
			}

			@Override
			public void gotError(Context context, int retCode, String message) {
				progress.dismiss();
				Utils.showSimpleTextForm(context, StringTableManager.stringForCode("ML2001"), message, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
				
			}

		});

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();

		if(!Visit.hasOpenVisit())
			return false;
		if (barcodeData !=null && barcodeData.lastVisitData ) { 
			menu.add(StringTableManager.stringForCode("AD4003")).
			setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					// Confirmation first, since reading the last visit overwrites the current
					// answers.
					Utils.confirm(ActivityBarcodeVisit.this, StringTableManager.stringForCode("AD4003"), StringTableManager.stringForCode("AD4004"), new Runnable() {
						
						@Override
						public void run() {
							readLastVisit();
							
						}
					});
					
					return false;
				}
			}).setIcon(R.drawable.icon_last_visit).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		menu.add(StringTableManager.stringForCode("AD4024")).
		setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				// After confirmation the barcode's answers are cleared, the visit saved and the
				// screen closed.
				Utils.confirm(ActivityBarcodeVisit.this, StringTableManager.stringForCode("AD2002"), new Runnable() {
					
					@Override
					public void run() {
						resetBarcode();
					}
				});
				return false;
			}
		}).setIcon(R.drawable.icon_reset).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Replace and move receive barcodeData, not barcode, under the "BARCODE" key.
		if(!isNullOrEmpty(barcode.serial)) {
			menu.add(StringTableManager.stringForCode("AD4017")).
			setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityReplaceBarcode.class);
					intent.putExtra("BARCODE", barcodeData);
					startActivity(intent);
					return false;
				}
			}).setIcon(R.drawable.icon_replace_barcode).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			if(UserPreferencesManager.current().isEditDevice()) {
				menu.add(StringTableManager.stringForCode("NV5009")).
				setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						Intent intent = new Intent(ActivityBarcodeVisit.this, ActivityMoveBarcode.class);
						intent.putExtra("BARCODE", barcodeData);
						startActivity(intent);
						return false;
					}
				}).setIcon(R.drawable.icon_update).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}

		// Saves with continueToClose, so a valid save goes on to ActivityCloseVisit.
		menu.add(StringTableManager.stringForCode("AD1002")).
		setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				doSave(true);
				return false;
			}
		}).setIcon(R.drawable.icon_close_visit).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Show icons in the overflow menu
		if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
			// The hidden method is called by reflection; a missing method is ignored, any other
			// failure is rethrown unchecked.
			try {
				Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (NoSuchMethodException e) {

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Passes when there is no barcodeData. Scored barcodes need every question answered, e.g. 4 of
	 * 5 shows ML4100 and fails. Unscored barcodes need a number inside the scale range when a
	 * scale exists.
	 */
	private boolean validate() {
		if (barcodeData == null) {
			return true;
		}		
		
		if(barcodeData.scoreType != ScoreType.None) {
			int n = 0; 
			for (Question q: barcodeData.questions) {
				if(q.isAnswered) {
					n++;
				}
			}	
			
			if (n != barcodeData.questions.size()) {
				showSimpleTextForm(StringTableManager.stringForCode("ML4100"));
				return false;
			}
			
		} else {
			boolean outOfRange = false;
			boolean isEmpty = txtValue.getText().equals(""); 
			boolean hasScale = !(barcodeData.scale.scaleValueType == BarcodeData.ScaleValueType.none);
			outOfRange = hasScale && isEmpty;
			
			if (!outOfRange) {
				try {
					// Text that does not parse, including empty text, counts as out of range. With
					// a 0..10 scale, "12" and "-1" fail and "5" passes.
					float v = Float.parseFloat(txtValue.getText().toString());
					if (hasScale) {
						if (v > barcodeData.scale.highRange)
							outOfRange = true;
						else if (v < barcodeData.scale.lowRange)
							outOfRange = true;
						else 
							outOfRange = false;
					} else
						outOfRange = false;
				}
				catch (NumberFormatException ex) {
					outOfRange = true;
				}
			}
			

			
			// Unanswered mandatory questions are reported before any range error, so that message
			// takes precedence.
			for (Question q: barcodeData.questions) {
				if (q.questionDefinition.mandatory && !q.isAnswered) {
					showSimpleTextForm(StringTableManager.stringForCode("ML4150"));
					return false;
				}
			}
			
			// With a scale, the range error blocks the save; without one, the bad text is cleared
			// and the save goes on with an empty value.
			if (outOfRange) {
				
				if (hasScale) {
					showSimpleTextForm(StringTableManager.stringForCode("AD1020")+ " " +  barcodeData.scale.lowRange + ".." + barcodeData.scale.highRange);
					return false;
				} else {
					txtValue.setText("");
				}
			}
		}
		
		return true;
	}



	/**
	 * Fetches the last visit's data for this barcode, clears the current answers and copies the
	 * value. Questions are matched by definition id; those not present locally are skipped.
	 */
	private void readLastVisit() {
		APIParameters parameters = new APIParameters();
		parameters.put("barcode", String.valueOf(barcodeData.id));
		APICallGetLastVisitCall service = new APICallGetLastVisitCall();
		service.execute(this, parameters, new SimpleAPICallReceiver<BarcodeData>() {
			@Override
			public void gotResponse(ResponseStatus status, BarcodeData response) {
				barcodeData.resetAnswer();
				
				barcodeData.currentValue = response.currentValue;
				
				for (Question q: response.questions)	{
					for(Question lq: barcodeData.questions) {				
							if(lq.questionDefinition.id == q.questionDefinition.id) {
								if(lq.questionDefinition.questionType == Question.type.questionTypeYesNo) {
									// "yes" in any letter case gives true and anything else false;
									// the question counts as answered either way.
									lq.yesNoAnswer = q.answer.equalsIgnoreCase("yes");
									lq.isAnswered = true;
								}								
								lq.answer = q.answer;
								lq.answerPicture = q.answerPicture;
								lq.note = q.note;
								// Text, number, date and time answers are marked answered only
								// when they are non-empty.
								if(lq.questionDefinition.questionType == Question.type.questionTypeFreeText ||
										lq.questionDefinition.questionType == Question.type.questionTypeNumberInRange ||
										lq.questionDefinition.questionType == Question.type.questionTypeNumberUnlimited ||
										lq.questionDefinition.questionType == Question.type.getQuestionTypeDate ||
										lq.questionDefinition.questionType == Question.type.getQuestionTypeTime) {
									// Text, number, date and time answers count as answered only when
									// they are non-empty.
									lq.isAnswered = lq.answer != null && lq.answer.length() > 0;
								}
									// Each returned choice whose definition id matches a local
									// choice is selected and marks the question answered.
									for (Choice c : q.choices)
									{
										for (Choice lc : lq.choices)
										{
											if (lc.choiceDefinition.id == c.choiceDefinition.id)
											{
												lc.selected = true;
												lq.isAnswered = true;
												lc.note = c.note;
											}																					
										}
								}						
							}
					}										
				}
				
				// A fresh map, so the last visit's message selection replaces the current one
				// rather than merging with it.
				barcodeData.selectedMessages = new HashMap<>();
				barcodeData.selectedMessages.putAll(response.selectedMessages);
				barcodeData.lastVisitTimeStamp = response.lastVisitTimeStamp;
				
				// Pictures are appended, so any pictures already taken are kept.
				barcodeData.pictures.addAll(response.pictures);
				
				// Rebuilds both tables so the copied answers, counts and timestamp are shown.
				initScreen();
				showSimpleTextForm(StringTableManager.stringForCode("AD4003"), StringTableManager.stringForCode("PM8019"));
			}
		});
	}
	
	/**
	 * Clears this barcode's answers and persists the visit before closing, so the reset survives
	 * leaving the screen.
	 */
	private void resetBarcode() {
		barcodeData.resetAnswer();
		Visit.saveCurrent();
		finish();
	}

}
