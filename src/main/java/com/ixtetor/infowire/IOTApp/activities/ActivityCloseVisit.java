/*
 * Screen for finishing the current visit. It shows a read-only summary of the visit and its
 * barcode counts. It lets the user edit the visit code, note, report email recipient and
 * incomplete-task flag, and capture a signature, then either close the visit or upload it as a
 * draft. Closing first checks mandatory barcodes and signature, then uploads any local pictures
 * through ActivityUploadPictures, and sends the visit through the upload API only when that
 * returns RESULT_OK. The mCLosingDraft flag, set by each entry point, decides which API call runs
 * and what a retry repeats, while child activities report back through onActivityResult, which
 * saves the visit and rebuilds the tables.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UIButton;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.service.APICallDeleteVisit;
import com.ixtetor.infowire.IOTApp.service.APICallReceiver;
import com.ixtetor.infowire.IOTApp.service.APICallUploadAndCloseVisit;
import com.ixtetor.infowire.IOTApp.service.APICallUploadDraftVisit;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.GPSManagerNew;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ActivityCloseVisit extends ActivityWithStandardTitle {

	/**
	 * Request codes for the child activities started here; onActivityResult dispatches on them,
	 * and the picture upload code is handled separately because its non-OK result is also acted
	 * on.
	 */
	final int ACTIVITY_GET_SIGNATURE = 1000;
	final int ACTIVITY_CONFIRM_SIGNATURE = 1001;
	final int ACTIVITY_SELECT_EMAIL = 1002;
	final int ACTIVITY_SEND_EMAIL = 1003;
	final int REQUESTCODE_UPLOAD_PICTURES = 2000;

	private UITableView tableView;
	private UITableView tableView2;
	private UIButton btnSignature;
	private Button btnClose;
	private Visit visit;
	private CheckBox chkIncompleteTask;
	/**
	 * Mirrors the incomplete-task checkbox; it is sent as incompleteVisit and, after a successful
	 * close, decides whether to offer a duplicate visit. It lives in a field so the checkbox
	 * re-inflated by each buildTable starts with the last choice.
	 */
	private boolean inCompleteTask;
	/**
	 * Signature drawn but not yet confirmed; it is copied to visit.signaturePic only when the
	 * confirmation activity returns RESULT_OK.
	 */
	private Picture signaturePicTemp;
	/**
	 * True for a draft upload, false for a real close. It must be set before the picture upload
	 * starts, because closeVisitInternal and its callbacks read it later, possibly from
	 * onActivityResult.
	 */
	private boolean mCLosingDraft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_close_visit);

		// The screen reads and writes this Visit object; edits are persisted by the visit.save()
		// calls in onActivityResult and closeVisitInternal.
		visit = Visit.current();

		setTitle(StringTableManager.stringForCode("SC1011"));

		// Only view lookups happen here; the tables are filled by buildTable, which runs from
		// onResume.
		tableView = (UITableView) findViewById(R.id.tableView);
		tableView2 = (UITableView) findViewById(R.id.tableView2);

		btnSignature = (UIButton) findViewById(R.id.btnSignature);
		btnClose = (Button) findViewById(R.id.btnClose);

	}

	private void doSignature() {
		Intent intent = new Intent(ActivityCloseVisit.this,
				ActivityDraw.class);
		startActivityForResult(intent, ACTIVITY_GET_SIGNATURE);
	}

	/**
	 * With local pictures the close is deferred: ActivityUploadPictures runs first and
	 * onActivityResult calls closeVisitInternal on RESULT_OK; with none it uploads at once.
	 */
	private void closeVisit() {
		mCLosingDraft = false;
		if (visit.getNumberOfLocalPictures() > 0) {
			// if there are local pictures - first upload them, on success 
			// you'll get to the callback and call closeVisitInternal
			Intent intent = new Intent(ActivityCloseVisit.this,
					ActivityUploadPictures.class); intent.putExtra("TITLE",
					StringTableManager.stringForCode("SC1011"));
					startActivityForResult(intent, REQUESTCODE_UPLOAD_PICTURES);
		} else {
			closeVisitInternal();
		}
	}

	/**
	 * Same two paths as closeVisit, but marked as a draft so closeVisitInternal uses
	 * APICallUploadDraftVisit and opens the returned draft URL on success.
	 */
	private void uploadDraftVisit() {
		mCLosingDraft = true;
		if (visit.getNumberOfLocalPictures() > 0) { // if there are local
			// pictures - first
			// upload them, on
			// success
			// you'll get to the callback and call closeVisitInternal
			Intent intent = new Intent(ActivityCloseVisit.this,
					ActivityUploadPictures.class);
			intent.putExtra("TITLE", StringTableManager.stringForCode("SC1011"));
			startActivityForResult(intent, REQUESTCODE_UPLOAD_PICTURES);
		} else {
			closeVisitInternal();
		}
	}

	private void closeVisitInternal() {

		// save the visit locally before uploading it
		visit.save();

		APIParameters params = new APIParameters();
		params.put("activeVisit", Visit.current());
		params.put("incompleteVisit", inCompleteTask);

		final APICallUploadAndCloseVisit apiCall;
		// APICallUploadDraftVisit is held as an APICallUploadAndCloseVisit, so both paths share
		// the response type and the getLastInputXml used by the email fallback.
		if (mCLosingDraft) {
			apiCall = new APICallUploadDraftVisit();
		} else {
			apiCall = new APICallUploadAndCloseVisit();
		}

		final ProgressDialog progress = Utils.getStandardProgressDialog(this);

		apiCall.execute(this, params,
				new APICallReceiver<APICallUploadAndCloseVisit.UploadAndCloseVisitResponse>() {
					@Override
					public void gotError(Context context, int errorCode, String errorMessage) {

						progress.dismiss();
						// Codes of 100 and above end with the server's message and no retry; lower
						// codes get a dialog offering retry, emailing the visit XML (close only)
						// or cancel.
						if (errorCode >= 100) {

							// this is what is displayed to the user
							showSimpleTextForm(errorMessage);

						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ActivityCloseVisit.this);
							builder.setTitle(StringTableManager.stringForCode("SC1011"))
									.setMessage(
											StringTableManager.stringForCode("PM8001"))
											.setCancelable(true);

							builder.setPositiveButton(
									StringTableManager.stringForCode("AD4025"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// repeats what failed: a draft stays a draft
											if (mCLosingDraft) {
												uploadDraftVisit();
											} else {
												closeVisit();
											}
										}
									});
							// The email fallback is offered only for a real close; its chooser
							// returns through ACTIVITY_SEND_EMAIL, after which onActivityResult
							// deletes the visit without a message.
							if (!mCLosingDraft) {
								builder.setNeutralButton(
										StringTableManager.stringForCode("AD4026"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												Utils.confirm(
														ActivityCloseVisit.this,
														StringTableManager
														.stringForCode("AD4026"),
														StringTableManager
														.stringForCode("PM8002"),
														new Runnable() {
															@Override
															public void run() {
																// send email with body containing last visit
																// XML
																String emailAddress = StringTableManager
																		.stringForCode("EMAIL");
																// The body comes from the apiCall that just failed;
																// the final local lets this nested listener reach
																// it.
																String bodyText = apiCall
																		.getLastInputXml();

																Intent emailIntent = new Intent(
																		android.content.Intent.ACTION_SEND);
																emailIntent
																.setType("message/rfc822");
																emailIntent
																.putExtra(
																		android.content.Intent.EXTRA_EMAIL,
																		new String[] { emailAddress });
																emailIntent
																.putExtra(
																		android.content.Intent.EXTRA_SUBJECT,
																		"Close Visit XML");

																// insert the body into a file (emailBody)
																FileOutputStream outputStream;
																// MODE_PRIVATE overwrites the file on each attempt;
																// if writing fails the method returns and no email
																// is sent.
																try {
																	outputStream = openFileOutput(
																			"lastVisitText.xml",
																			Context.MODE_PRIVATE);
																	outputStream
																	.write(bodyText
																			.getBytes());
																	outputStream
																	.close();
																} catch (FileNotFoundException e) {
																	e.printStackTrace();
																	return;
																} catch (IOException e) {
																	e.printStackTrace();
																	return;
																}
																File myFile = new File(
																		getFilesDir(),
																		"lastVisitText.xml");
																// the mail app reads the private file through the app's FileProvider
																emailIntent
																.putExtra(
																		Intent.EXTRA_STREAM,
																		FileProvider.getUriForFile(ActivityCloseVisit.this,
																				getPackageName() + ".provider", myFile));
																// Without this flag the receiving mail app cannot
																// open the content URI.
																emailIntent
																.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

																try {
																	// Started for a result so that any return from the
																	// chooser reaches onActivityResult; when no app can
																	// handle it, the exception is dropped and the visit
																	// is not deleted.
																	startActivityForResult(
																			Intent.createChooser(
																					emailIntent,
																					StringTableManager
																					.stringForCode("AD4026")),
																					ACTIVITY_SEND_EMAIL);
																} catch (ActivityNotFoundException ex) {
																}
															}
														});
											}
										});
							}
							builder.setNegativeButton(
									StringTableManager.stringForCode("ML1009"),
									null);

							builder.create().show();
						}
					}

					@Override
					public void gotResponse(
							ResponseStatus status,
							APICallUploadAndCloseVisit.UploadAndCloseVisitResponse response) {
						// Location updates stop once the upload is accepted, for drafts as well as
						// closes.
						if (UserPreferencesManager.current().isUseGps()) {
							//stop receiving location updates
							GPSManagerNew gpsManager = GPSManagerNew.current();
							gpsManager.stopGettingLocation();
						}

						progress.dismiss();
						// Close path shows the response text, then returns to the main screen; the
						// draft path opens draftVisitUrl with ACTION_VIEW and leaves this screen
						// in place.
						if (!mCLosingDraft) {


							String message = response.toString();

							Utils.showSimpleTextForm(ActivityCloseVisit.this,
									StringTableManager.stringForCode("SC1011"),
									message, new Runnable() {
										@Override
										public void run() {
											// For an incomplete task the user chooses whether to
											// create a new visit: one choice passes true to
											// closeAndReturnToMain, the other false.
											if (inCompleteTask) {
												Utils.confirm(ActivityCloseVisit.this,
														StringTableManager
														.stringForCode("SC1011"),
														StringTableManager
														.stringForCode("NV5029"),
														StringTableManager
														.stringForCode("ML2010"),
														StringTableManager
														.stringForCode("ML2011"),
														new Runnable() {
															@Override
															public void run() {
																closeAndReturnToMain(true);
															}
														},
														new Runnable() {
															@Override
															public void run() {
																closeAndReturnToMain(false);
															}
														});
											} else {
												closeAndReturnToMain(false);
											}
										}
									});
						} else {
							// open draft
							Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse(response.draftVisitUrl));
							startActivity(intent);
						}
					}

					@Override
					public void gotProgress(int progressIndex) {

					}
				});
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP returns to the existing ActivityMain and drops the screens above
	 * it. With createDuplicateVisit, the id is read from Visit.current() before the active visit
	 * is set to null.
	 */
	private void closeAndReturnToMain(boolean createDuplicateVisit) {

		Intent intent = new Intent(ActivityCloseVisit.this,
				ActivityMain.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (createDuplicateVisit) {
			//take care of creating new task
			intent.putExtra("VISIT_ID_FOR_CREATE_TASK",
					Visit.current().visitId);
		}
		//mark that no active visit in progress
		SharedObjects.setActiveVisit(null);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the mail chooser, sent or cancelled, deletes the visit on the server and
		// goes home; the result code is not checked.
		if (requestCode == ACTIVITY_SEND_EMAIL) {
			deleteVisit(false);
			return;
		}
		if (requestCode == REQUESTCODE_UPLOAD_PICTURES) {
			// RESULT_ERROR only shows a message; the visit is sent only on RESULT_OK, so any other
			// result leaves it open and unsent.
			if (resultCode == ActivityUploadPictures.RESULT_ERROR) {
				// some pictures failed to upload
				showSimpleTextForm(StringTableManager.stringForCode("PM9102"));
			}
			//upload succeeded for all pictures
			if (resultCode == RESULT_OK) {
				closeVisitInternal();
			}
		} else {
			// otherwise -- on success, handle the result of the other
			// activities and refresh the table
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				// The drawn bytes become a temporary Picture file; the confirmation screen gets
				// its image from that Picture, which waits in signaturePicTemp until confirmed.
				case ACTIVITY_GET_SIGNATURE:
					// after getting signature bytes - create a file and send to
					// confirmation
					// activity
					byte[] signatureBytes = (byte[]) data
							.getSerializableExtra("SIGNATURE_BYTES");
					signaturePicTemp = new Picture();
					signaturePicTemp.createFile(signatureBytes);

					Intent intent = new Intent(ActivityCloseVisit.this,
							ActivityConfirmSignature.class);
					intent.putExtra("SIGNATURE_BYTES",
							signaturePicTemp.getPicImage());
					startActivityForResult(intent, ACTIVITY_CONFIRM_SIGNATURE);
					break;

				case ACTIVITY_SELECT_EMAIL:
					// -1 is what ActivityComboBox returns for its None row, and the default if no
					// id comes back; it clears the email choice.
					int emailId = data.getIntExtra("SELECTED_ID", -1);
					if (emailId == -1) {
						visit.emailId = null;
					} else {
						visit.emailId = emailId;
					}
					visit.save();
					break;

				// Falls through into default, which only breaks.
				case ACTIVITY_CONFIRM_SIGNATURE:
					visit.signaturePic = signaturePicTemp;
					visit.signatureName = data.getStringExtra("NAME");

					visit.save();
				default:
					break;
				}

				// Rebuilt after each successful child result so the signature image, email name
				// and counts show the change.
				buildTable();
			}
		}
	}

	/**
	 * Clears and refills both tables and attaches all listeners. Because it runs on every resume
	 * and after child results, each view and listener here is recreated and must take its state
	 * from visit and inCompleteTask.
	 */
	private void buildTable() {
		boolean reported;
		boolean closeOnReport;
		int count = 0;
		int reportedCount = 0;
		int closeOnReportCount = 0;
		int closeOnReportReportedCount = 0;
		tableView.clear();

		tableView2.clear();

		// The task row and the incomplete-task checkbox appear only for a non-empty taskName,
		// which must be non-null here since length() is called on it.
		if (visit.taskName.length() > 0) {
			tableView.addBasicItem(StringTableManager.stringForCode("AD1050"),
					visit.taskName);
		}
		tableView.addBasicItem(StringTableManager.stringForCode("AD1029"), null,
				String.valueOf(visit.visitId));

		// Start date and time use the device's locale formats, joined with a hyphen.
		java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
		String visitDateStr = String.format("%s-%s",
				dateFormat.format(visit.visitStartDate),
				timeFormat.format(visit.visitStartDate));
		tableView.addBasicItem(StringTableManager.stringForCode("AD1030"), null,
				visitDateStr);

		tableView.addBasicItem(StringTableManager.stringForCode("AD1031"), null,
				visit.clientName);

		// Example: three barcodes, two reported, two marked isCloseVisit of which one is reported,
		// give the rows "2 / 3" and "1 / 2".
		for (BarcodeData bc : visit.barcodes) {
			count++;
			reported = bc.isReported;
			if (reported) {
				reportedCount++;
			}
			closeOnReport = bc.isCloseVisit;
			if (closeOnReport) {
				closeOnReportCount++;
				if (reported)
					closeOnReportReportedCount++;
			}
		}

		tableView.addBasicItem(StringTableManager.stringForCode("AD1032"), null,
				String.format("%d / %d", reportedCount, count));

		tableView.addBasicItem(StringTableManager.stringForCode("PM8027"), null,
				String.format("%d / %d", closeOnReportReportedCount,
						closeOnReportCount));

		tableView.commit();

		// --------------------- tableview2 -------------------------
		tableView2.clear();

		// visit code
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Row 0 of tableView2 is the visit-code box, whose title and watcher are set further down.
		// Rows follow insertion order: 1 subject, 2 email when options exist, then the checkbox;
		// the click listener relies on these positions.
		RelativeLayout txtView = (RelativeLayout) inflater.inflate(
				R.layout.list_item_textbox, null);

		ViewItem item = new ViewItem(txtView);
		tableView2.addViewItem(item);

		// subject
		tableView2.addBasicItem(StringTableManager.stringForCode("AD1034"),
				BasicItem.BasicItemAccessoryType.dropdown);

		if (visit.emails != null && visit.emails.size() > 0) {
			// email
			String emailName = null;
			// The row shows the name whose id equals emailId, the none text when emailId is null,
			// or no value if the id is not in the list.
			if (visit.emailId != null) {
				for (GenericIdPair idPair : visit.emails) {
					if (visit.emailId == idPair.id) {
						emailName = idPair.name;
						break;
					}
				}
			} else {
				emailName = StringTableManager.stringForCode("AD4023");
			}

			tableView2.addBasicItem(
					StringTableManager.stringForCode("AD4021"), emailName, true);
		}

		if (visit.taskName.length() > 0) {
			RelativeLayout chkView = (RelativeLayout) inflater.inflate(
					R.layout.list_item_checkbox, null);
			item = new ViewItem(chkView);
			tableView2.addViewItem(item);
			((TextView) chkView.findViewById(R.id.title))
			.setText(StringTableManager.stringForCode("AD9200"));
			((TextView) chkView.findViewById(R.id.title))
			.setGravity(Gravity.LEFT);
			// Calling setChecked after the listener is attached restores the last choice on the
			// new box; the listener just writes the same value back.
			chkIncompleteTask = (CheckBox) chkView
					.findViewById(R.id.checkBox);
			chkIncompleteTask
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					inCompleteTask = isChecked;
				}
			});
			chkIncompleteTask.setChecked(inCompleteTask);
		}

		tableView2.commit();

		tableView2.setClickListener(new UITableView.ClickListener() {
			@Override
			public void onClick(int index) {
				// Row 1 edits the note in a dialog; visit.visitNote changes only on the positive
				// button and is not saved here.
				if (index == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ActivityCloseVisit.this);
					builder.setTitle(StringTableManager.stringForCode("AD1034"));
					final EditText input = new EditText(ActivityCloseVisit.this);
					input.setGravity(Gravity.TOP);
					input.setLines(5);
					input.setText(visit.visitNote);
					builder.setView(input);
					input.setBackground(null);

					builder.setPositiveButton(
							StringTableManager.stringForCode("IP1001"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									visit.visitNote = input.getText()
											.toString();
								}
							});
					builder.setNegativeButton(
							StringTableManager.stringForCode("ML1009"), null);

					builder.show();
					input.requestFocus();
				}

				// Row 2 opens ActivityComboBox with the email options and a None row; the pick
				// returns as ACTIVITY_SELECT_EMAIL.
				if (index == 2) {
					Intent intent = new Intent(ActivityCloseVisit.this,
							ActivityComboBox.class);
					intent.putExtra("SELECTED_ID", 
							visit.emailId);
					intent.putExtra("OPTIONS", (Serializable) visit.emails);
					intent.putExtra("HAS_NONE", true);
					intent.putExtra("TITLE",
							StringTableManager.stringForCode("AD4021"));
					startActivityForResult(intent, ACTIVITY_SELECT_EMAIL);
				}
			}
		});

		TextView tv = (TextView) txtView.findViewById(R.id.title);
		tv.setText(StringTableManager.stringForCode("AD1033"));
		EditText et = (EditText) txtView.findViewById(R.id.textBox);
		// The text is set before the watcher is added, so filling it writes nothing back; later
		// edits update visit.visitCode in memory.
		et.setText(visit.visitCode);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				visit.visitCode = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		btnSignature.setTitle(StringTableManager.stringForCode("AD1037"));
		btnSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When the visit has signature text, it is shown first and the drawing screen
				// opens after that form closes.
				if (ActivityBase.isNullOrEmpty(visit.visitSignatureText)) {
					doSignature();
				} else {

					showSimpleTextForm(null,
							visit.visitSignatureText, new Runnable() {
						@Override
						public void run() {
							doSignature();
						}
					});
				}
			}
		});

		btnClose.setText(StringTableManager.stringForCode("AD1035"));
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing is refused while any mandatory barcode is unreported or a mandatory
				// signature is missing.
				for (BarcodeData bc : visit.barcodes) {

					if (bc.isMandatory && !bc.isReported) {
						// all mandatory items must be reported first
						showSimpleTextForm(
								StringTableManager.stringForCode("SC1011"),
								StringTableManager.stringForCode("PM8003"));
						return;
					}
				}

				if (visit.visitSignatureType == Visit.VisitSignatureType.Mandatory) {
					if (visit.signaturePic == null) {
						// must get signature
						showSimpleTextForm(
								StringTableManager.stringForCode("SC1011"),
								StringTableManager.stringForCode("AD2001"));
						return;
					}
				}

				// close visit
				closeVisit();
			}
		});

		// The image shows the captured signature; without one it shows the mandatory icon when a
		// signature is required, and otherwise nothing.
		if (visit.signaturePic != null) {
			Bitmap bm = visit.signaturePic.getBitmap();
			btnSignature.setImageBitmap(bm);
		} else {
			if (visit.visitSignatureType == Visit.VisitSignatureType.Mandatory) {
				// show the mandatory icon
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_mandatory);
				btnSignature.setImageBitmap(bm);
			} else {
				btnSignature.setImageBitmap(null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on every resume refreshes the screen after any child activity returns.
		buildTable();

		invalidateOptionsMenu();
	}

	/**
	 * Deletes the visit on the server by id. On a response it stops GPS if used and, when
	 * withMessage is set, shows the localized text for the returned messageId first; then it
	 * removes the current visit and returns to ActivityMain.
	 */
	private void deleteVisit(final boolean withMessage) {
		final Runnable afterDelete = new Runnable() {
			@Override
			public void run() {
				Visit.removeCurrentVisit();
				// go to home screen
				Intent intent = new Intent(ActivityCloseVisit.this,
						ActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};

		APIParameters params = new APIParameters();
		params.put("visitId", String.valueOf(visit.visitId));

		final String deletionMessage = StringTableManager
				.stringForCode("AD1036");
		new APICallDeleteVisit().execute(this, params,
				new SimpleAPICallReceiver<String>() {
					@Override
					public void gotResponse(ResponseStatus status,
							String messageId) {

						if (UserPreferencesManager.current().isUseGps()) {
							//stop receiving location updates
							GPSManagerNew gpsManager = GPSManagerNew.current();
							gpsManager.stopGettingLocation();
						}

						if (withMessage) {
							showSimpleTextForm(deletionMessage,
									StringTableManager.stringForCode(messageId),
									afterDelete);
						} else {
							afterDelete.run();
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The delete item asks for confirmation, then deletes with a message.
		MenuItem item = menu.add(StringTableManager.stringForCode("AD1036"))
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								Utils.confirm(ActivityCloseVisit.this,
										StringTableManager
										.stringForCode("AD1036"),
										StringTableManager
										.stringForCode("AD2003"),
										new Runnable() {
											@Override
											public void run() {
												deleteVisit(true);
											}
										});

								return false;
							}

						});
		item.setIcon(R.drawable.icon_close);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The draft item uploads without the mandatory barcode and signature checks done by the
		// close button.
		item = menu.add(StringTableManager.stringForCode("NV5003"))
				.setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								mCLosingDraft = true;
								uploadDraftVisit();

								return false;
							}

						});
		item.setIcon(R.drawable.icon_close_visit);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

}
