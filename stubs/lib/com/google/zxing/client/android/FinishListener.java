// Stand-in for the Barcode Scanner's com.google.zxing.client.android.FinishListener, which the app
// embeds: a dialog button or cancel listener that finishes the given activity.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	public void onCancel(DialogInterface dialogInterface) {
		activityToFinish.finish();
	}

	public void onClick(DialogInterface dialogInterface, int i) {
		activityToFinish.finish();
	}
}
