/*
 * Takes a photo with the system camera, loads it, shrinks it to a maximum width chosen from
 * preferences, lets the user rotate it by tapping, and returns it as JPEG bytes in the
 * "IMAGE_BYTES" extra with RESULT_OK. The camera writes to a temporary file, or the file is found
 * from a returned URI; that file is deleted once decoded. The caller sets the static
 * shouldTakePicture flag to make onCreate start the camera once. When camera preview is turned
 * off, the picture is returned right after its first rotation, without waiting for the Done
 * button.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ActivityCapturePicture extends ActivityWithStandardTitle {
	private ImageView _imageView;
	private Button _buttonAgain;
	private Button _buttonDone;
	private Bitmap _image;
	/**
	 * Set by the caller before starting this activity and cleared when onCreate reads it.
	 */
	public static Boolean shouldTakePicture;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_picture);
		setTitle(StringTableManager.stringForCode("AD1012"));

		// Stays the result unless returnPicture runs, so backing out reports a cancel.
		setResult(Activity.RESULT_CANCELED);

		_buttonAgain = (Button) findViewById(R.id.buttonAgain);
		_buttonDone = (Button) findViewById(R.id.buttonDone);

		_buttonAgain.setText(StringTableManager.stringForCode("AD1027"));
		_buttonDone.setText(StringTableManager.stringForCode("AD1028"));

		_imageView = (ImageView) findViewById(R.id.imageView1);
		_imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				rotatePicture();
			}
		});

		_buttonAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doCapture();
			}
		});

		_buttonDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				returnPicture();
			}
		});

		if (shouldTakePicture != null && shouldTakePicture) {
			// Clearing the flag before capturing stops a recreated activity, such as after a
			// configuration change, from opening the camera again.
			shouldTakePicture = false;
			doCapture();
		}
	}

	/**
	 * Needs _image to hold a bitmap. It compresses at JPEG quality 70, then recycles the bitmap
	 * and finishes.
	 */
	private void returnPicture() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		_image.compress(CompressFormat.JPEG, 70, baos);
		Intent it = new Intent();
		it.putExtra("IMAGE_BYTES", baos.toByteArray());
		setResult(RESULT_OK, it);
		_image.recycle();
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Uri originalUri = null;
			if (data != null)
				originalUri = data.getData();
			// This default is the same file that doCapture passes to the camera as EXTRA_OUTPUT.
			String filePath = getApplicationContext().getExternalFilesDir(null) + "/tempinfowire.jpg";
			if (originalUri != null) {
				// When the camera returns a content URI, the MediaStore DATA column gives the real
				// file path.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// An empty cursor, a missing column or a null path keeps the default file.
					if (cursor.moveToFirst() && columnIndex >= 0 && cursor.getString(columnIndex) != null)
						filePath = cursor.getString(columnIndex);
					cursor.close();
				}
			}

			Picture pic = new Picture();
			pic.id = 0;
			BitmapFactory.Options op = new BitmapFactory.Options();
			// A sample size of 2 decodes at half the width and half the height, a quarter of the
			// pixels.
			op.inSampleSize = 2;
			Bitmap bitmap = _image = BitmapFactory.decodeFile(filePath, op);
			// A preference of 1 gives a maximum width of 640 and 3 gives 1600; any other value
			// keeps 1280.
			int pictureResolution = UserPreferencesManager.current().getPictureResolution();
			int maxWidth = 1280;
			if (pictureResolution == 1)
				maxWidth = 640;
			if (pictureResolution == 3)
				maxWidth = 1600;

			// The height keeps the aspect ratio. For example, a decoded 2000x1500 image at
			// maxWidth 1280 becomes 1500/2000*1280 = 960 high. Only wider images are scaled, and
			// then the unscaled decode held in bitmap is recycled.
			int maxHeight = (int) ((float) _image.getHeight() / _image.getWidth() * maxWidth);
			if (_image.getWidth() > maxWidth) {
				_image = Bitmap.createScaledBitmap(_image, maxWidth, maxHeight, false);
				bitmap.recycle();
			}
			_imageView.setImageBitmap(_image);
			try {
				File f = new File(filePath);
				f.delete();
			} catch (Exception e) {
			}

			// Every new capture is turned 90 degrees once automatically. Further taps on the image
			// rotate it again.
			rotatePicture();
			if (!UserPreferencesManager.current().isUseCameraPreview()) {
				returnPicture();
			}
		} else {
			// A cancelled first capture closes the screen. A cancelled retake keeps the picture
			// already shown.
			if (_image == null)
				finish();
		}
	}

	/**
	 * Makes sure the temporary file exists and exposes it through a FileProvider with authority
	 * package name + ".provider". Any failure here is swallowed, and the camera still starts
	 * without EXTRA_OUTPUT. onActivityResult does not check the request code 1.
	 */
	private void doCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File newFile = new File(getApplicationContext().getExternalFilesDir(null), "tempinfowire.jpg");
			if (!newFile.exists()) {
				newFile.getParentFile().mkdirs();
				newFile.createNewFile();
			}
			Uri outputFileUri = FileProvider.getUriForFile(getApplicationContext(),
					getPackageName() + ".provider", newFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		} catch (Exception e) {
		}
		startActivityForResult(intent, 1);
	}

	/**
	 * Creates a 90-degree rotated copy, so width and height swap, then recycles the old bitmap and
	 * keeps the copy.
	 */
	private void rotatePicture() {
		int width = _image.getWidth();
		int height = _image.getHeight();
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// rotate the Bitmap
		matrix.postRotate(90);

		// recreate the new Bitmap
		Bitmap rotatedBitmap = Bitmap.createBitmap(_image, 0, 0, width, height, matrix, true);

		_imageView.setImageBitmap(rotatedBitmap);
		_image.recycle();
		_image = rotatedBitmap;
		System.gc();
	}
}
