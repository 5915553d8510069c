// Stand-in for the android-uitableview library's br.com.dina.ui.widget.UIButton (not served, and
// the app uses a changed fork of it): a tappable row with an image and a title, built in code. Taps
// go to the listener set with View.setOnClickListener.
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIButton extends LinearLayout {

	private ImageView image;
	private TextView title;

	public UIButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		image = new ImageView(context);
		image.setVisibility(GONE);
		image.setAdjustViewBounds(true);
		addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (60 * getResources().getDisplayMetrics().density)));
		title = new TextView(context);
		addView(title);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/** A null bitmap takes the image away. */
	public void setImageBitmap(Bitmap bitmap) {
		image.setImageBitmap(bitmap);
		image.setVisibility(bitmap == null ? GONE : VISIBLE);
	}
}
