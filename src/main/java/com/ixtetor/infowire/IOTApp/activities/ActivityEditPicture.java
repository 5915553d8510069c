/*
 * Lets the user review one picture: tapping rotates it, the menu action sends it to
 * ActivityDrawOnPicture, and the note, name and scan flag are written onto the Picture object on
 * save. The working image lives in _image. The static CurrentEditBitmap carries it to the drawing
 * screen and brings the drawn version back, and onActivityResult then adopts that version and
 * clears the field. When the image is replaced after rotating or drawing, the view is switched to
 * the new bitmap before the previous one is recycled.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.ByteArrayOutputStream;

/**
 * Edits the Picture passed in the PICTURE extra. Save returns RESULT_OK with the updated picture
 * and its index. Delete returns RESULT_DELETE with only the index.
 */
public class ActivityEditPicture extends ActivityWithStandardTitle {

	/**
	 * Request code that onActivityResult checks to recognise a return from the drawing screen.
	 */
	public final static int ACTIVITY_DRAW_PICTURE = 1000;
	/**
	 * Shared with ActivityDrawOnPicture, which reads it on start and replaces it on save.
	 */
	public static Bitmap  CurrentEditBitmap;
	
	private Picture		picture;
	private boolean		singlePictureMode;
	private boolean		allowScan;
	private boolean		taskMode;
	
	private ImageView 	_imageView;
	private Bitmap		_image;
	private EditText 	_editNote, _editName;
	private Button		btnSave, btnDelete;
	/**
	 * Defaults to -1 when the extra is absent. It is echoed back unchanged in both the save result
	 * and the delete result.
	 */
	int		index;
	private CheckBox chkScanPicture;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_edit_picture);

		setTitle(StringTableManager.stringForCode("SC1010"));

		_imageView = (ImageView) findViewById(R.id.imageView1);
		_editNote = (EditText) findViewById(R.id.editTextNote);
		_editName = (EditText) findViewById(R.id.editTextName);
		picture = (Picture)getIntent().getSerializableExtra("PICTURE");
		singlePictureMode = getIntent().getBooleanExtra("PICTURE_SINGLE_MODE", false);
		allowScan = getIntent().getBooleanExtra("ALLOW_SCAN", false);
		index = getIntent().getIntExtra("PICTURE_INDEX", -1);

		_image = picture.getBitmap();

		_imageView.setImageBitmap(_image);

		// tapping the picture rotates it by 90 degrees
		_imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePicture();

			}
		});
		
		taskMode = getIntent().getBooleanExtra("TASK_MODE", false);


		_editNote.setText(picture.note);
		// Puts the cursor after the existing note, which assumes picture.note is not null.
		_editNote.setSelection(picture.note.length());

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText(StringTableManager.stringForCode("ML1008"));
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view) {
				ByteArrayOutputStream outstr;

				outstr = new ByteArrayOutputStream();

				// Only local pictures are re-encoded, at JPEG quality 70, so a rotation or drawing
				// reaches the stored file. For other pictures only the fields below change.
				if (picture.isLocal()) {
					_image.compress(Bitmap.CompressFormat.JPEG, 70, outstr);
					picture.createFile(outstr.toByteArray());
				}

				// A hidden checkbox still holds the picture's original toScan value, so saving in
				// those modes keeps the flag as it was.
				picture.toScan = chkScanPicture.isChecked();
				picture.note = _editNote.getText().toString();
				picture.name = _editName.getText().toString();
	
				Intent result = new Intent();
				result.putExtra("PICTURE", picture);
				result.putExtra("PICTURE_INDEX", index);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setText(StringTableManager.stringForCode("ML1021"));
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View _view) {
				Intent result = new Intent();
				result.putExtra("PICTURE_INDEX", index);
				setResult(RESULT_DELETE, result);				
				finish();	
			}
		});
		
		((TextView)findViewById(R.id.lblScanPicture)).setText(StringTableManager.stringForCode("AD4020"));
		chkScanPicture = (CheckBox)findViewById(R.id.chkScanPicture);
		chkScanPicture.setChecked(picture.toScan);
		
		if (singlePictureMode ||!allowScan) { // hide the scan option in single mode or when scanning is not allowed
			chkScanPicture.setVisibility(View.GONE);
			findViewById(R.id.lblScanPicture).setVisibility(View.GONE);
			findViewById(R.id.layoutScan).setVisibility(View.GONE);
		}
				
		if (taskMode) {
			// task mode: show the name field and place the note below it
			_editName.setHint(StringTableManager.stringForCode("SC5006"));
			_editNote.setHint(StringTableManager.stringForCode("SC5007"));
			
			_editName.setText(picture.name);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_editNote.getLayoutParams();
			
			// Drops any BELOW anchor from the layout file before anchoring the note under the name
			// field.
			layoutParams.addRule(RelativeLayout.BELOW, 0);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.editTextName);
			_editNote.setLayoutParams(layoutParams);
		}
		
		_editName.setVisibility(taskMode ? View.VISIBLE : View.GONE);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("")
				.setIcon(R.drawable.ic_action_edit)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(ActivityEditPicture.this, ActivityDrawOnPicture.class);

						CurrentEditBitmap = _image;
						
						startActivityForResult(intent, ACTIVITY_DRAW_PICTURE);
						
						return true;
					}
				});
		
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	protected void onDestroy() {
		
		if (CurrentEditBitmap != null) 
			CurrentEditBitmap.recycle();
		
		CurrentEditBitmap = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_DRAW_PICTURE) {
			 // Only a confirmed drawing is adopted; a cancelled one leaves _image as it was.
			 Bitmap bmNew = CurrentEditBitmap;
			 
			 _imageView.setImageBitmap(bmNew);
			 
			 _image.recycle();
			 
			 _image = bmNew;
			 // Cleared so that onDestroy does not recycle the bitmap that is now on screen.
			 CurrentEditBitmap = null;
			 System.gc();
		
		}
			
	}
	
    /**
     * Rotates the image 90 degrees clockwise into a new bitmap, which swaps its sides: an 800x600
     * image becomes 600x800. The view switches to the new bitmap before the old one is recycled,
     * so it never draws a recycled bitmap.
     */
    private void rotatePicture() {

        int width = _image.getWidth();
        int height = _image.getHeight();


        Matrix m1 = new Matrix();
        m1.postRotate(90);
        
        // filter=true smooths the resampled pixels during the rotation.
        Bitmap bmr = Bitmap.createBitmap(_image, 0, 0, width, height, m1, true);

        _imageView.setImageBitmap(bmr);

        _image.recycle();
        
        _image = bmr;

        System.gc();
    }

}
