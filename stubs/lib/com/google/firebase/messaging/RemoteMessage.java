// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (firebase-messaging does not
// resolve here): a push message made from the extras of a delivered intent: "from" is the sender,
// "gcm.notification.body" (or "gcm.n.body") the notification's body, and every other extra not
// named "google.*", "gcm.*" or "collapse_key" is an entry of the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	public static class Notification {

		private String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}

	private String from;
	private Map<String, String> data = new HashMap<String, String>();
	private Notification notification;

	public RemoteMessage(Bundle extras) {
		String body = null;
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			// Non-string values are kept as text; Firebase's data map holds only string extras and
			// also drops "message_type".
			String text = value == null ? null : value.toString();
			if (key.equals("from"))
				from = text;
			else if (key.equals("gcm.notification.body") || key.equals("gcm.n.body"))
				body = text;
			else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("collapse_key"))
				data.put(key, text);
		}
		if (body != null)
			notification = new Notification(body);
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}
}
