/*
 * Lets a user set a new mobile password. The screen shows the stored phone ID and user ID, and the
 * save button calls save. save checks the two password entries locally, then sends the user ID and
 * password through APICallSetPassword. While that request runs, freezeFields disables the form;
 * the response callback unlocks it on a failure code, or, on success, stores the returned mobile
 * token and finishes with RESULT_OK. Pressing back finishes with RESULT_CANCELED instead.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SharedObjects;
import com.ixtetor.infowire.IOTApp.model.ResponseStatus;
import com.ixtetor.infowire.IOTApp.service.APICallSetPassword;
import com.ixtetor.infowire.IOTApp.service.APIParameters;
import com.ixtetor.infowire.IOTApp.service.FinishingAPICallReceiver;

public class ActivitySetPassword extends ActivityWithStandardTitle {

	private Button btnSave;
	private EditText txtPassword2;
	private EditText txtPassword;
	private TextView txtUserId;
	private TextView txtMobileId;

	final int REQUESTCODE_SETPHONEID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_password);

		// lbl and txt ids
		String s = SharedObjects.getUserPreferences().getPhoneId();

		txtMobileId = (TextView) findViewById(R.id.txtMobileId);
		txtMobileId.setText(s);

		s = SharedObjects.getUserPreferences().getUserId();
		txtUserId = (TextView) findViewById(R.id.txtUserId);
		txtUserId.setText(s);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword2 = (EditText) findViewById(R.id.txtPassword2);

		// save button
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		// Posts to this thread's queue with a 50 ms delay, so focusing the first password field
		// and opening the soft keyboard happen after onCreate has returned.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				txtPassword.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 50);
	}

	/**
	 * The match check runs before the length check, so unequal entries always get the repeat
	 * message, even when both are short; equal entries such as "abc" and "abc" pass the first test
	 * and then fail the 8-character minimum.
	 */
	private void save() {
		String p1 = txtPassword.getText().toString();
		String p2 = txtPassword2.getText().toString();

		if (!p1.equals(p2)) {
			DisplayFormatError(
					"Mobile password must be same. Please make sure to repeat the new password");
			return;
		}

		if ((p1.length() < 8) || (p2.length() < 8)) {
			DisplayFormatError("Mobile password should be at least 8 characters");
			return;
		}

		final String password = p1;

		// Disables both password fields and the button, so a second save cannot start while the
		// request is pending; the callback re-enables them only for the ERROR and PASS codes.
		freezeFields(true);
		APIParameters params = new APIParameters();
		params.put("userId", txtUserId.getText());
		params.put("password", password);

		new APICallSetPassword().execute(this, params, new FinishingAPICallReceiver<APICallSetPassword.Result>() {

			@Override
			public void gotResponse(ResponseStatus status,
									APICallSetPassword.Result result) {
				// Result codes are matched as exact strings; ERROR and PASS show a dialog and
				// unlock the form so the user can try again.
				switch (result.resultCode) {
					case "ERROR":
						showErrorMessage("Login failed, please contact system administrator");
						freezeFields(false);
						break;
					case "PASS":
						showErrorMessage("The password does not follow the password policy. Please make sure that the password comply with the listed password policy");
						freezeFields(false);
						break;
					case "OK":
						// On success the stored user ID is cleared and the new mobile token is
						// kept; preferences are written encrypted before the activity closes with
						// RESULT_OK.
						SharedObjects.getUserPreferences().setUserId("");
						SharedObjects.getUserPreferences().setMobileToken(result.mobToken);
						SharedObjects.getUserPreferences().saveEncrypted();

						setResult(Activity.RESULT_OK);
						finish();
						break;
				}
			}
		});
	}


	/**
	 * The OK button and cancelling only close the message, so the user can try again.
	 */
	private void showErrorMessage(String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(text);
		builder.setPositiveButton(R.string.button_ok, null);

		builder.show();

	}

	private void freezeFields(boolean freeze) {
		txtPassword.setEnabled(!freeze);
		txtPassword2.setEnabled(!freeze);
		btnSave.setEnabled(!freeze);
	}

	/**
	 * Sets the cancelled result first, so the caller sees RESULT_CANCELED once the default back
	 * handling finishes the activity.
	 */
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Local validation errors appear as a long toast centred on screen and shifted 33 pixels down,
	 * while server replies use the dialog in showErrorMessage.
	 */
	private void DisplayFormatError(String errorMessage) {
		Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 33);
		toast.show();
	}

}
