/*
 * Shows a full-screen drawing surface and returns the drawing as JPEG bytes under
 * "SIGNATURE_BYTES" with RESULT_OK. Saving happens when the button with id btnCancel is pressed,
 * or once calls to gotTouch stop for 2650 ms, because each call restarts the delayed save. Either
 * path ends the activity.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixtetor.infowire.IOTApp.DrawView;
import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.ByteArrayOutputStream;

public class ActivityDraw extends Activity {

	private DrawView _drawView;

	Handler saveHandler;
	Runnable saveRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView, so both window settings
		// come first.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.signature);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setText(StringTableManager.stringForCode("ML1008"));

		addDrawView();

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels any pending timed save so save does not run a second time after the
				// activity has finished.
				saveHandler.removeCallbacks(saveRunnable);
				save();
			}
		});

		// The handler is created in onCreate on the main thread, so the delayed save runs on the
		// UI thread.
		saveHandler = new Handler();
		saveRunnable = new Runnable() {
			@Override
			public void run() {
				save();
			}
		};
	}

	private void save() {
		Bitmap image = _drawView.getBitmapFromView();
		image = Utils.makeImageSmall(image, 1);

		// JPEG
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 50 on the 0 to 100 scale trades image detail for a smaller byte array.
		image.compress(Bitmap.CompressFormat.JPEG, 50, out);

		Intent data = new Intent(getIntent().getAction());
		data.putExtra("SIGNATURE_BYTES", out.toByteArray());
		setResult(RESULT_OK, data);

		// The bitmap can be recycled here because its data has already been copied out as
		// compressed bytes.
		image.recycle();

		finish();
	}

	private void addDrawView() {
		RelativeLayout frame = (RelativeLayout) findViewById(R.id.signatureFrame);
		_drawView = new DrawView(this);
		frame.addView(_drawView);
		_drawView.requestFocus();

		// The draw view is added after the button, so the button is brought to the front to stay
		// visible and clickable above it.
		findViewById(R.id.btnCancel).bringToFront();
	}

	public void gotTouch() {

		saveHandler.removeCallbacks(saveRunnable);
		// Touches at 0 ms and at 1000 ms give a single save at 3650 ms, because each call removes
		// the pending run before posting a new one.
		saveHandler.postDelayed(saveRunnable, 2650);
	}

}
