/*
 * Gives screens a branded action bar and bottom bar, colored from the active branding, with the
 * home button acting as back.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.managers.UserPreferencesManager;

public class ActivityWithStandardTitle extends ActivityBase {
	TextView screenTitle;

	/**
	 * Subclasses call this overload from their own onCreate and pass their layout, so
	 * setContentView runs before any findViewById lookups.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutID) {
		super.onCreate(savedInstanceState);

		setContentView(layoutID);

		// Color the action bar with the active branding color
		Drawable activeDrawable = new ColorDrawable(UserPreferencesManager.current().getActiveBranding().getFromColorValue());
		getActionBar().setBackgroundDrawable(activeDrawable);
		getActionBar().setDisplayHomeAsUpEnabled(true); // for the home button that acts as a back button!

		View bottomLayout = this.findViewById(R.id.layoutBottom);
		// A layout without a layoutBottom view is allowed; the recolor is then simply skipped.
		if(bottomLayout != null)
			bottomLayout.setBackgroundColor(UserPreferencesManager.current().getActiveBranding().getFromColorValue());
	}
}
