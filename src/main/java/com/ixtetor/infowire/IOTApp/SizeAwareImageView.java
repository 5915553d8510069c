package com.ixtetor.infowire.IOTApp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Usage inside layout File
 *
 *     <SizeAwareImageView
 *         android:layout_width="wrap_content"
 *         android:layout_height="wrap_content"

 *         android:id="@+id/imageView"
 *         android:scaleType="fitXY"
 *         android:src="@drawable/myImage"
 *         android:layout_alignParentTop="true"
 *         android:layout_gravity="center_horizontal|top" />
 *
 * in your Activity or Fragment just call getActualWidth() or getActualHeight()
 * to get the displayed width or height of the image.
 */
public class SizeAwareImageView extends ImageView {
  /**
   * Both stay 0 until a measure pass runs with a drawable. If the drawable is later removed, they
   * keep their previous values.
   */
  int actW;
  int actH;

  public SizeAwareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public SizeAwareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SizeAwareImageView(Context context) {
    super(context);
  }

   public int getActualWidth() {
    return actW;
  }

  public int getActualHeight() {
    return actH;
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The image matrix is 3x3, so getValues needs at least 9 slots.
    float[] f = new float[9];
    getImageMatrix().getValues(f);

    // Extract the scale values using the constants (if aspect ratio maintained, scaleX == scaleY)
    final float scaleX = f[Matrix.MSCALE_X];
    final float scaleY = f[Matrix.MSCALE_Y];

    // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
    final Drawable d = getDrawable();
    if (d == null)
      return;
    // Drawables without an intrinsic size return -1 here, which makes the results negative.
    final int origW = d.getIntrinsicWidth();
    final int origH = d.getIntrinsicHeight();

    // Calculate the actual dimensions
    actW = Math.round(origW * scaleX);
    actH = Math.round(origH * scaleY);


  }
}
