// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics (crashlytics does not
// resolve here; the crash report service is Google's): log messages go to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String message) {
		// Only logcat; Crashlytics keeps the message for crash reports.
		Log.i("FirebaseCrashlytics", message);
	}
}
