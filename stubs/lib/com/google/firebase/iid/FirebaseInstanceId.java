// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid does not
// resolve here; the push service itself is Google's): a push token made once per install and kept
// in the app's SharedPreferences, so later calls give the same token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final String PREFERENCES = "com.google.firebase.iid";

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			// Made on the device; Firebase gets the token from its servers and completes the task
			// later.
			token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		return new Task<InstanceIdResult>(new InstanceIdResult(token), null);
	}
}
