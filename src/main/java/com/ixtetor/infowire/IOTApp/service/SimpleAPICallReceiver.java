/*
 * Reports API errors in a simple text form without closing the screen, and ignores progress
 * updates.
 */
package com.ixtetor.infowire.IOTApp.service;

import android.content.Context;

import com.ixtetor.infowire.IOTApp.util.Utils;
import com.ixtetor.infowire.managers.StringTableManager;

public abstract class SimpleAPICallReceiver<T> implements APICallReceiver<T>
{
	@Override
	public void gotError(Context context, int code, String message) {
		// Nothing is shown when there is no context.
		if (context != null) {
			Utils.showSimpleTextForm(context,
					StringTableManager.stringForCode("ML2001"),
					message);
		}
	}

	@Override
	public void gotProgress(int progress) {
	}
}
