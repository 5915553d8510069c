// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-messaging/iid/crashlytics do
// not resolve here): the default app, keeping the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	private Context context;

	private FirebaseApp(Context context) {
		this.context = context;
	}

	/** The app of this process's application; in one process that is always the same app. */
	public static synchronized FirebaseApp initializeApp(Context context) {
		// Firebase returns the existing default app instead; here a different application context
		// replaces it.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new FirebaseApp(context.getApplicationContext());
		return instance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null)
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
