/*
 * Shows and edits a list of pictures in one of three modes chosen from intent extras. Task mode
 * uses the shared list of ActivityCreateTask.virtualBarcodeDataForPicture; barcode mode uses the
 * pictures of the current visit's BarcodeData for the passed barcode; single-picture mode keeps a
 * private list of at most one picture, which the Save button hands back to the caller. New
 * pictures come from camera capture or the gallery, and existing ones are edited or deleted
 * through ActivityEditPicture. Every change goes through refreshAndSave, which rebuilds the table,
 * enforces the picture limit and, outside task mode, saves the visit. In the first two modes
 * pictures is the model's own list object, so changes here alter the model directly.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.BasicItem.BasicItemAccessoryType;
import br.com.dina.ui.widget.UITableView;
import br.com.dina.ui.widget.UITableView.ClickListener;

import com.ixtetor.infowire.IOTApp.Consts;
import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.ixtetor.infowire.managers.UserPreferencesManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityPicsList extends ActivityWithStandardTitle {

	/**
	 * Request codes that tell apart the three activities started for a result.
	 */
	static final int ACTIVITY_CAPTURE_IMAGE = 1001;
	static final int ACTIVITY_SELECT_IMAGE = 1000;
	static final int ACTIVITY_EDIT_PICTURE = 1002;
	public static final int PICK_IMAGE = 1;



	private UITableView tableView;

	private Button btnNew;
	private Button btnAdd;
	Button btnSave;
	private int maxPictures;
	private boolean allowScan;
	List<Picture> pictures;
	boolean singlePictureMode;
	boolean taskMode;
	/**
	 * Numbers the default names of unnamed pictures in task mode. It keeps counting across
	 * refreshes, and each name is written into its picture, so a picture is named only once.
	 */
	int imageForTaskEnumator = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState, R.layout.activity_pics_list);
		setTitle(StringTableManager.stringForCode("SC1008"));

		btnSave = (Button) findViewById(R.id.btnSave);

		singlePictureMode = getIntent().getBooleanExtra("PICTURE_SINGLE_MODE", false);
		taskMode = getIntent().getBooleanExtra("TASK_MODE", false);
		// Task mode allows up to 20 pictures, no scanning, and no Save button.
		if(taskMode)
		{
			pictures = ActivityCreateTask.virtualBarcodeDataForPicture.pictures;
			allowScan = false;
			maxPictures = 20;
			btnSave.setVisibility(View.GONE);
		}
		else
		{
			if(singlePictureMode == false)
			{
				// Looks up the visit's own BarcodeData for the barcode in the intent, so pictures
				// added here land in the data that Visit.saveCurrent writes.
				BarcodeData barcodeData = Visit.current().getBarcodeDataByBarcode((Barcode) getIntent().getSerializableExtra("BARCODE"));
				pictures = barcodeData.pictures;
				allowScan = barcodeData.allowScan;
				maxPictures = Consts.MAX_BARCODE_PICTURES;
				btnSave.setVisibility(View.GONE);
				}
			else
			{
				pictures = new ArrayList<Picture>();
				// Starts empty or with the one picture passed in; maxPictures 1 keeps it at one.
				if(getIntent().hasExtra("PICTURE"))
					pictures.add((Picture) getIntent().getSerializableExtra("PICTURE"));
				maxPictures = 1;
				btnSave.setVisibility(View.VISIBLE);
			}
		}
		
		tableView = (UITableView) findViewById(R.id.tableView);
        tableView.setClickListener(new ClickListener() {

            @Override
            public void onClick(int index) {

                Intent intent = new Intent(ActivityPicsList.this, ActivityEditPicture.class);
                // The index goes to the editor and comes back in its result, so onActivityResult
                // can replace or remove the same list entry.
                intent.putExtra("PICTURE", pictures.get(index));
                intent.putExtra("PICTURE_INDEX", index);
                intent.putExtra("PICTURE_SINGLE_MODE", singlePictureMode);
                intent.putExtra("ALLOW_SCAN", allowScan);
                intent.putExtra("TASK_MODE", taskMode);
                startActivityForResult(intent, ACTIVITY_EDIT_PICTURE);
            }
        });

		btnNew = (Button) findViewById(R.id.btnNew);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        
        btnNew.setText(StringTableManager.stringForCode("AD1025"));
        btnAdd.setText(StringTableManager.stringForCode("AD1026"));
        
        btnNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
		          Intent intent = new Intent(ActivityPicsList.this,ActivityCapturePicture.class);
		          // Set on the class itself before the capture activity starts, rather than passed
		          // as an intent extra.
		          ActivityCapturePicture.shouldTakePicture = true;
		          startActivityForResult(intent, ACTIVITY_CAPTURE_IMAGE);
				
			}
		});
        
        btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
	    		Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    		intent.setType("image/*");
	    		intent.setType("image/*");
				startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
		    			    		
			}
		});
        
        btnSave.setText(StringTableManager.stringForCode("ML1008"));

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Intent intent = new Intent();
                // With no picture the result is still RESULT_OK, only without a PICTURE extra.
                if(pictures.size() > 0) intent.putExtra("PICTURE", pictures.get(0));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

		// Only the gallery button depends on the upload preference; the camera button always
		// stays.
		if(!UserPreferencesManager.current().isUploadPic())
		{
			btnAdd.setVisibility(View.GONE);
		}
		
		// The first display passes false because nothing has changed yet to save.
		refreshAndSave(false);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch ( requestCode )
		{
		case ACTIVITY_CAPTURE_IMAGE:
			if( resultCode == RESULT_OK ) {
				Picture p = new Picture();
				p.id = 0;
				// The captured JPEG bytes are written to a new local file for a picture whose id
				// is 0.
				p.createFile(data.getByteArrayExtra("IMAGE_BYTES"));

				pictures.add(p);
				refreshAndSave(true);

			}
		break;
		
		case ACTIVITY_SELECT_IMAGE:
            if (resultCode == RESULT_OK) {

                Uri uri = data.getData();
                InputStream inputStream = null;
                try {
                    inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                BufferedInputStream buf = new BufferedInputStream(inputStream);

                Picture p = new Picture();
                p.id = 0;

                BitmapFactory.Options options = new BitmapFactory.Options();

                // inSampleSize 4 decodes at a quarter of the width and height, e.g. a 4000x3000
                // image comes in at 1000x750, which limits memory before Utils.makeImageSmall
                // shrinks it further.
                options.inSampleSize = 4;
                Bitmap bitmapSelectedImage = null;
                bitmapSelectedImage = BitmapFactory.decodeStream(buf, null, options);
                try {
                    buf.close();
                } catch (IOException e) {
                }


                // An image that cannot be decoded is dropped without a message, and the list stays
                // unchanged.
                if(bitmapSelectedImage == null) {
                    return;
                }
                Bitmap bitmapSelectedImageSmall = Utils.makeImageSmall(bitmapSelectedImage);
                int w = bitmapSelectedImageSmall.getWidth();
                int h = bitmapSelectedImageSmall.getHeight();

                Matrix mtx = new Matrix();

                // Every gallery image is turned 90 degrees after shrinking, whatever its stored
                // orientation.
                mtx.postRotate(90);

                Bitmap bitmapRotated = Bitmap.createBitmap(bitmapSelectedImageSmall, 0, 0, w, h, mtx, true);
                // The shrunken bitmap is recycled once the rotated copy exists.
                bitmapSelectedImageSmall.recycle();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 70 before being written to the picture's file.
                bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 70, bos );
                byte[] bitmapdata = bos.toByteArray();

                p.createFile(bitmapdata);
                pictures.add(p);
                refreshAndSave(true);

            }
            break;

		case ACTIVITY_EDIT_PICTURE:
			if(resultCode == RESULT_OK)
			{
				// Relies on the editor echoing back the PICTURE_INDEX it was given.
				int index = data.getIntExtra("PICTURE_INDEX", -1);
				Picture p = (Picture) data.getSerializableExtra("PICTURE");
				pictures.set(index, p);
				refreshAndSave(true);
			}
			
			// the picture was deleted
			if(resultCode == RESULT_DELETE)
			{
				// The local file is deleted before the entry leaves the list, while the Picture
				// object is still reachable.
				int index = data.getIntExtra("PICTURE_INDEX", -1);
				pictures.get(index).removeLocalFile();
				pictures.remove(index);
				refreshAndSave(true);
			}
		}		
	}
	
	
	/**
	 * Every change to pictures goes through here: the table is rebuilt, the add buttons follow the
	 * limit, and save=true also writes the visit.
	 */
	private void refreshAndSave(boolean save)
	{
		tableView.setWaitingMode(this);
		refreshTableView();
		
		// At or above the limit both add buttons are disabled. For example, in single mode one
		// picture disables them, and deleting it enables them again.
		if(pictures.size() >= maxPictures)
		{
			btnNew.setEnabled(false);
			btnAdd.setEnabled(false);
		}
		else
		{
			btnNew.setEnabled(true);
			btnAdd.setEnabled(true);
		}
		
		// Task mode never saves the visit here, because its list comes from ActivityCreateTask
		// rather than from the visit.
		if( !taskMode && save )
			Visit.saveCurrent();
	}

	/**
	 * A row's label is the picture's name, then its note, then the NV2503 text with a running
	 * number.
	 */
	private void refreshTableView() {

		tableView.clear();
		// Fallback numbers start again at 1 on every rebuild and are used only for display, never
		// stored.
		int unnamedPictureNumber = 1;

		for( Picture picture : pictures ) {

			String pictureDisplayName = picture.name;
			if(taskMode && pictureDisplayName == null)
			{
				pictureDisplayName = StringTableManager.stringForCode("NV2503") + " " + (imageForTaskEnumator++);
				picture.name = pictureDisplayName;
			}

			if( pictureDisplayName == null || pictureDisplayName.length() == 0 )
				pictureDisplayName = picture.note;
			if( pictureDisplayName == null || pictureDisplayName.length() == 0)
				pictureDisplayName = StringTableManager.stringForCode("NV2503") + " " + unnamedPictureNumber++;

			BasicItem pictureItem = new BasicItem( pictureDisplayName );

			// Thumbnails are scaled to 120x120 without filtering; a picture with no bitmap shows
			// the camera icon instead.
			Bitmap bmp = picture.getBitmap();
			if(bmp != null)
				bmp = Bitmap.createScaledBitmap(bmp, 120, 120, false);
			else
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_camera);
			pictureItem.setBitmap(bmp);

			pictureItem.setAccessoryType(BasicItemAccessoryType.disclosureIndicator);

			pictureItem.setClickable(true);

			tableView.addBasicItem(pictureItem);
		}

		tableView.commit();
		// Requests a garbage collection after the old rows and their thumbnails are dropped.
		System.gc();
	}
}
