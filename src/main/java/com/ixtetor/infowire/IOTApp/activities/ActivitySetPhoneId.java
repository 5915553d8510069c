/*
 * Registers the device with a numeric phone ID and a password, together with alert and task
 * notification flags prefilled from stored preferences. checkIds validates the input and disables
 * the form. If no environment is stored, it first fetches the environment list with APICallGetURL
 * and keeps its first entry; it then calls APICallAndroidLogin. A successful login copies the
 * returned options and token into preferences, saves them encrypted and finishes with RESULT_OK,
 * after a string-table refresh when the active language ID is -1. Any failure shows a toast and
 * re-enables the form.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.OBJEnv;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.model.enums.ApplicationMode;
import com.ixtetor.infowire.IOTApp.service.APICallAndroidLogin;
import com.ixtetor.infowire.IOTApp.service.APICallGetURL;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.SimpleAPICallReceiver;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.util.List;

public class ActivitySetPhoneId extends ActivityWithStandardTitle {

	private Button btnSave;

	private TextView lblMobileId;
	private TextView lblPassword;
	private TextView lblAlertNotification;
	private TextView lblTaskNotification;

	private EditText txtMobileId;
	private EditText txtPassword;

	private CheckBox chkAlertNotification;
	private CheckBox chkTaskNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_phone_id);

		lblMobileId = (TextView) findViewById(R.id.lblMobileId);
		lblPassword = (TextView) findViewById(R.id.lblPassword);
		txtMobileId = (EditText) findViewById(R.id.txtMobileId);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		lblAlertNotification = (TextView) findViewById(R.id.lblAlertNotification);
		lblTaskNotification = (TextView) findViewById(R.id.lblTaskNotification);

		// Label and title texts come from the string table by code rather than from layout
		// resources.
		lblMobileId.setText(StringTableManager.stringForCode("ML1004"));
		lblPassword.setText(StringTableManager.stringForCode("Password"));
		txtMobileId.setText(SharedObjects.getUserPreferences().getPhoneId());
		lblTaskNotification.setText(StringTableManager.stringForCode("AD9102"));
		lblAlertNotification.setText(StringTableManager.stringForCode("AD9101"));
		chkAlertNotification = (CheckBox) findViewById(R.id.chkAlertNotification);
		chkTaskNotification = (CheckBox) findViewById(R.id.chkTaskNotification);
		setTitle(StringTableManager.stringForCode("SC1002"));

		// Both checkboxes start from the stored notification preferences, and their current states
		// are sent with the login request.
		chkAlertNotification.setChecked(UserPreferencesManager.current().isAlertNotification());
		chkTaskNotification.setChecked(UserPreferencesManager.current().isTaskNotification());

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(v -> checkIds());

		// The 50 ms delay lets focus and the soft keyboard go to the phone ID field after onCreate
		// has returned.
		Handler handler = new Handler();
		handler.postDelayed(() -> {

			txtMobileId.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.showSoftInput(txtMobileId, InputMethodManager.SHOW_IMPLICIT);
		}, 50);
	}

	/**
	 * Only the two text fields and the save button are toggled; the notification checkboxes stay
	 * enabled.
	 */
	private void freezeFields(boolean freeze) {
		txtMobileId.setEnabled(!freeze);
		txtPassword.setEnabled(!freeze);
		btnSave.setEnabled(!freeze);
	}

	private void checkIds() {
		final String phoneId = txtMobileId.getText().toString();
		String password = txtPassword.getText().toString();

		// Both the phone ID and the password need at least 8 characters; either one being shorter
		// stops here with the AN1001 message.
		if ((phoneId.length() < 8) || (password.length() < 8)) {
			DisplayFormatError(StringTableManager.stringForCode("AN1001"));
			return;
		}

		// The phone ID must parse as a non-negative long. For example, "12345678" passes,
		// "-1234567" parses to a negative value, and "abcdefgh" or a 20-digit number throws; each
		// failing case shows PM2002.
		try {
			long val = Long.parseLong(phoneId);

			if (val < 0) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			DisplayFormatError(StringTableManager.stringForCode("PM2002"));
			return;
		}

		freezeFields(true);

		// The login receiver is built once, so both request paths (direct, or after fetching an
		// environment) share the same success and error handling.
		SimpleAPICallReceiver<APICallAndroidLogin.Result> validateIdReceiver = new SimpleAPICallReceiver<APICallAndroidLogin.Result>() {

			@Override
			public void gotResponse(ResponseStatus status, APICallAndroidLogin.Result result) {
				// Success needs both status id 0 and result.success. In that case every returned
				// option, the checkbox states and the phone ID are written to preferences before a
				// single encrypted save.
				if ((status.id == 0) && (result.success)) {
					SharedObjects.getUserPreferences()
							.setAlertNotification(chkAlertNotification.isChecked());
					SharedObjects.getUserPreferences()
							.setTaskNotification(chkTaskNotification.isChecked());
					SharedObjects.getUserPreferences().setPhoneId(phoneId);
					SharedObjects.getUserPreferences().setActiveBranding(result.branding);
					SharedObjects.getUserPreferences().setUploadPic(result.uploadPic);
					SharedObjects.getUserPreferences().setEditDevice(result.editDevice);
					SharedObjects.getUserPreferences().setAppOption(result.appOption);

					//store the mobToken
					SharedObjects.getUserPreferences().setMobileToken(result.mobToken);

					//application mode from app option

					if (result.appOption.equalsIgnoreCase("q")) {
						// An appOption of "q" in either case selects quality mode, and "i" selects
						// installation mode; any other value leaves the application mode
						// unchanged.
						UserPreferencesManager.current().setApplicationMode(ApplicationMode.quality);
					}

					if (result.appOption.equalsIgnoreCase("i")) {
						UserPreferencesManager.current().setApplicationMode(ApplicationMode.installation);

					}

					SharedObjects.getUserPreferences().saveEncrypted();

					// When the active language ID is -1, the string table is refreshed first and
					// the activity finishes from the refresh's completion callback; otherwise it
					// finishes at once.
					if (SharedObjects.getUserPreferences().getActiveLanguageId() == -1) {
						SharedObjects.getStringTableManager().refresh(ActivitySetPhoneId.this, 1000,
								new Runnable() {

									@Override
									public void run() {
										setResult(Activity.RESULT_OK);
										finish();
									}
								});
					} else {
						setResult(Activity.RESULT_OK);
						finish();
					}
				} else {
					DisplayFormatError(StringTableManager.stringForCode("PM4000"));
					freezeFields(false);
				}
			}

			// Transport and HTTP failures show the same PM4000 message as a rejected login and
			// re-enable the form.
			@Override
			public void gotError(Context context, int httpStatusCode, String description) {
				DisplayFormatError(StringTableManager.stringForCode("PM4000"));
				freezeFields(false);
			}
		};

		// The entered ID goes into preferences before any request is sent, since the parameter set
		// below does not carry it.
		UserPreferencesManager.current().setPhoneId(phoneId);

		// The login request carries the password, the push registration ID for this device and
		// both notification flags.
		final APIParameters params = new APIParameters();
		params.put("password", txtPassword.getText());
		params.put("registrationId", SharedObjects.getPushManager().getRegistrationId(this));
		params.put("alertNotify", chkAlertNotification.isChecked());
		params.put("taskNotify", chkTaskNotification.isChecked());

		// Without a stored environment, the environment list is fetched first; its first entry is
		// saved encrypted, and only then does the login run.
		if (SharedObjects.getUserPreferences().getObjEnv() == null) {
			new APICallGetURL().execute(this, null, new SimpleAPICallReceiver<List<OBJEnv>>() {

				@Override
				public void gotResponse(ResponseStatus status, List<OBJEnv> items) {
					// An empty list shows PM2003 and unlocks the form without attempting the
					// login.
					if (items.size() > 0) {
						SharedObjects.getUserPreferences().setObjEnv(items.get(0));
						SharedObjects.getUserPreferences().saveEncrypted();

						new APICallAndroidLogin().execute(ActivitySetPhoneId.this, params, validateIdReceiver);
					} else {
						DisplayFormatError(StringTableManager.stringForCode("PM2003"));
						freezeFields(false);
					}
				}

				@Override
				public void gotError(Context context, int httpStatusCode, String description) {
					freezeFields(false);
					DisplayFormatError(StringTableManager.stringForCode("PM2003"));
				}
			});
		} else {
			new APICallAndroidLogin().execute(ActivitySetPhoneId.this, params, validateIdReceiver);
		}
	}

	/**
	 * Sets RESULT_CANCELED before the default back handling finishes the activity.
	 */
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Shows a long toast centred on screen and shifted 33 pixels down; every validation and server
	 * error on this screen uses it.
	 */
	private void DisplayFormatError(String errorMessage) {
		Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 33);
		toast.show();
	}
}
