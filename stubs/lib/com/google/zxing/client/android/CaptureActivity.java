// Stand-in for the Barcode Scanner's com.google.zxing.client.android.CaptureActivity, which the app
// embeds (the camera is a device): shows the PROMPT_MESSAGE extra and a text box, pre-filled with
// the MANUAL_LETTER extra when MANUAL_POPUP is true; OK returns RESULT_OK with SCAN_RESULT set to
// what was typed and SCAN_BITMAP set to a small plain JPEG, as the camera's image of the scan.
// Back returns RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView prompt = new TextView(this);
		prompt.setText(intent.getStringExtra("PROMPT_MESSAGE"));
		layout.addView(prompt);
		final EditText text = new EditText(this);
		text.setSingleLine(true);
		if (intent.getBooleanExtra("MANUAL_POPUP", false) && intent.getStringExtra("MANUAL_LETTER") != null) {
			text.setText(intent.getStringExtra("MANUAL_LETTER"));
			text.setSelection(text.getText().length());
		}
		layout.addView(text);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				// No SCAN_RESULT_FORMAT extra is set; the zxing scanner returns the barcode format
				// beside SCAN_RESULT.
				result.putExtra("SCAN_RESULT", text.getText().toString());
				Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				image.eraseColor(Color.LTGRAY);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
				result.putExtra("SCAN_BITMAP", jpeg.toByteArray());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
