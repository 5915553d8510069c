/*
 * Shows the bitmap left in ActivityEditPicture.CurrentEditBitmap and, once layout has settled,
 * lays a DrawView over exactly the area the picture fills so the user can draw on it in red. The
 * save menu action has the DrawView render the strokes onto that bitmap. The result goes back into
 * the same static field, the previous bitmap is recycled, and the activity finishes with
 * RESULT_OK. The caller therefore picks up the edited image from the static field, not from the
 * result intent.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.ixtetor.infowire.IOTApp.DrawView;
import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.SizeAwareImageView;
import com.ixtetor.infowire.managers.StringTableManager;

public class ActivityDrawOnPicture extends ActivityWithStandardTitle {
	RelativeLayout				signatureFrame;
	SizeAwareImageView			pictureFrame;
	
	private DrawView  	        			_drawView;
	Runnable	saveRunnable;
	Handler		saveHandler;
	
	int layoutCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.paint_on_picture);
		

		setTitle(StringTableManager.stringForCode("NV2504"));
			   

		signatureFrame = (RelativeLayout)findViewById(R.id.signatureFrame);
		
		pictureFrame = (SizeAwareImageView) findViewById(R.id.pictureFrame);
		// The caller must set CurrentEditBitmap before starting this activity, because nothing
		// else supplies the picture.
		pictureFrame.setImageBitmap(ActivityEditPicture.CurrentEditBitmap);
		
		// the draw view is added on the second layout pass, once the picture has its actual size
		pictureFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	// The listener is never removed, so it fires on every later layout too. The
		    	// counter keeps rising past 2, so the overlay is added only once.
		    	if (++layoutCount == 2)
		    		addDrawView();
		    	}
			});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	}	
	
	public void save() {		
		// Relies on addDrawView having run first. The drawn strokes are combined with the current
		// bitmap into a new one.
		Bitmap newEditImage = _drawView.getBitmapFromView(ActivityEditPicture.CurrentEditBitmap);
		
		Bitmap oldiamge = ActivityEditPicture.CurrentEditBitmap;
		
		ActivityEditPicture.CurrentEditBitmap = newEditImage;
		
		// The static field already points at the new bitmap, so only the replaced one is recycled
		// here.
		oldiamge.recycle();
		
		setResult(RESULT_OK, new Intent(getIntent().getAction()));
		finish();
	}
	
	private void addDrawView() {
		RelativeLayout signatureFarme = (RelativeLayout) findViewById(R.id.signatureFrame);
		// 0xFFFF0000 is opaque red in ARGB and is the stroke colour.
		_drawView = new DrawView(this, 0xFFFF0000);
		
		_drawView.withTimed = false;

		// place the draw view exactly over the displayed picture
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(pictureFrame.getActualWidth(), pictureFrame.getActualHeight());
		// Centres the overlay in the image view. For example, if the view is 1000 px tall and the
		// displayed picture is 750 px tall, topMargin is (1000 - 750) / 2 = 125.
		lp.topMargin = (pictureFrame.getHeight() - pictureFrame.getActualHeight()) / 2;
		lp.leftMargin = (pictureFrame.getWidth() - pictureFrame.getActualWidth()) / 2;
		signatureFarme.addView(_drawView, lp);
		_drawView.requestFocus();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(StringTableManager.stringForCode("ML1008"))
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						save();
						
						return true;
					}
				});
		
		return super.onCreateOptionsMenu(menu);
	}
}
