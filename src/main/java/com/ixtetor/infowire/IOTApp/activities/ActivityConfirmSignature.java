/*
 * Shows a signature image decoded from the "SIGNATURE_BYTES" extra and asks for a name next to it.
 * Save returns RESULT_OK with the typed name under "NAME". Cancel returns RESULT_CANCELED with no
 * data. Both buttons close the screen.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

public class ActivityConfirmSignature extends ActivityWithStandardTitle {

	private ImageView imgSignature;
	private EditText txtName;
	private Button btnSave;
	private Button btnCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_confirm_signature);

		setTitle(StringTableManager.stringForCode("AD1037"));

		imgSignature = (ImageView) findViewById(R.id.imgSignature);

		txtName = (EditText) findViewById(R.id.txtName);

		btnSave = (Button) findViewById(R.id.btnSave);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// Button captions come from the string table by code, so they follow the loaded language
		// rather than the layout's text.
		btnSave.setText(StringTableManager.stringForCode("ML1008"));
		btnCancel.setText(StringTableManager.stringForCode("ML1009"));

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The name is returned exactly as typed: untrimmed, and empty if nothing was
				// entered. Only the name goes back, not the signature bytes.
				result.putExtra("NAME", txtName.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		// The bytes are read under the same key that ActivityDraw uses for its result, stored as a
		// serializable byte array.
		byte[] bytes = (byte[]) getIntent().getSerializableExtra("SIGNATURE_BYTES");
		imgSignature.setImageBitmap(Utils.bitmapFromByteArray(bytes));

		((TextView) findViewById(R.id.lblName)).setText(StringTableManager.stringForCode("PM8010"));

	}

}
