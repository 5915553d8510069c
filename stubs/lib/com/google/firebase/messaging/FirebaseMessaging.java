// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging does
// not resolve here; the push service itself is Google's): topic subscription, which succeeds at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<Void> subscribeToTopic(String topic) {
		// No request is made; Firebase subscribes through its servers.
		return new Task<Void>(null, null);
	}
}
