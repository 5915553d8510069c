// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging
// does not resolve here; the push service itself is Google's): a Service that takes each delivered
// intent in onStartCommand and, as the real service does, passes a new token (action
// com.google.firebase.messaging.NEW_TOKEN, extra "token") to onNewToken, or turns the intent's
// extras into a RemoteMessage for onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Every other intent counts as a message; Firebase filters message types and calls
			// back off the main thread.
			if (ACTION_NEW_TOKEN.equals(intent.getAction()))
				onNewToken(intent.getStringExtra("token"));
			else
				onMessageReceived(new RemoteMessage(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
