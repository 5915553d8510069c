/*
 * Finger strokes build up in a single Path. Touch events extend the Path, onDraw paints it with
 * one round-capped Paint, and the two getBitmapFromView methods draw that same Path into a new
 * bitmap: either on white at view size, or scaled onto a copy of a given picture. The Path is
 * never reset here, so strokes build up for the life of the view.
 */
package com.ixtetor.infowire.IOTApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ixtetor.infowire.IOTApp.activities.ActivityDraw;

/**
 * Finger-drawing pad: the signature in ActivityDraw, and the strokes over a picture in
 * ActivityDrawOnPicture.
 */
public class DrawView extends View {

	/** When true, every touch tells the hosting ActivityDraw, which restarts its auto-save. */
	public boolean withTimed = true;

	private Path path = new Path();
	private Paint paint = new Paint();

	public DrawView(Context context) {
		this(context, Color.BLACK);
	}

	public DrawView(Context context, int color) {
		super(context);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Width is in density pixels; for example, density 2.0 gives 6 px.
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			path.moveTo(event.getX(), event.getY());
		else
			path.lineTo(event.getX(), event.getY());
		// The cast requires the context to be an ActivityDraw, so any other host must set
		// withTimed to false first, or a touch throws ClassCastException.
		if (withTimed)
			((ActivityDraw) getContext()).gotTouch();
		invalidate();
		// Returning true keeps the view receiving the MOVE and UP events that follow DOWN.
		return true;
	}

	/** The drawing on white at view size (JPEG has no transparency). */
	public Bitmap getBitmapFromView() {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		return bitmap;
	}

	/** A new bitmap: base at its own size with the strokes scaled from the view onto it. */
	public Bitmap getBitmapFromView(Bitmap base) {
		Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		// For example, a 1280x960 base over a 640x480 view scales by 2, which doubles the stroke
		// width as well.
		canvas.scale((float) base.getWidth() / getWidth(), (float) base.getHeight() / getHeight());
		canvas.drawPath(path, paint);
		return bitmap;
	}
}
