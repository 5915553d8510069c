/*
 * Initialises SharedObjects once per process at startup; any failure is rethrown unchecked, so the
 * app stops instead of running without it.
 */
package com.ixtetor.infowire.IOTApp;

import android.app.Application;

/**
 * The app's start: sets up SharedObjects before any screen uses it.
 */
public class IOTApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			SharedObjects.init(getApplicationContext());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
