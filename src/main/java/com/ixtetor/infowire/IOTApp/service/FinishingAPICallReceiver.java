/*
 * On error, logs to Crashlytics when a context exists and shows the message in a simple text form,
 * passing a callback that finishes the calling Activity; progress is ignored.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.app.Activity;
import android.content.Context;

import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class FinishingAPICallReceiver<T> implements APICallReceiver<T>
{

    @Override
	public void gotError(final Context context, int code, String message) {

        if (context != null){
            // Code and message are joined with no separator, so code 500 with message Timeout logs
            // gotError: 500Timeout.
            FirebaseCrashlytics.getInstance().log("gotError: " + code + message);
        }

		// The context must be an Activity, since the callback casts it before calling finish.
		Utils.showSimpleTextForm(context,
				StringTableManager.stringForCode("ML2001"),
				message,
				new Runnable() {
					@Override
					public void run() {
						((Activity)context).finish();
					}
				});
	}
	
	@Override
	public void gotProgress(int progress) {
	}
	
}
