/*
 * Covers the push path: the token is stored at start and sent with the login, a refreshed token is
 * stored by the service, and data messages become notifications. The push helper builds the intent
 * the messaging library delivers, runs FirebaseService through create, start and destroy, and
 * reads the notification posted under id 0. A null result from push therefore means nothing was
 * shown.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.push.FirebaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 11, job 9: push token and push messages. */
public class PushTest extends AppTestBase {

    /** Main's start stores the push service's token; the login sends it, and the backend keeps it for the phone; a refreshed token is stored. */
    @Test
    public void startStoresTokenAndLoginSendsIt() {
        registerPhone("12345678", "secret12");
        // The token is read from the instance id rather than fixed, so the test compares against
        // whatever value the test environment reports.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(FirebaseService.PROPERTY_REG_ID, ""));
        // The backend record for the phone number used at registration must hold that same token.
        assertEquals(token, backend.find("Phone", "12345678").getAttribute("MobileRegId"));

        // the push service, as the system creates it, stores a refreshed token
        Robolectric.buildService(FirebaseService.class).create().get().onNewToken("refreshed-token");
        assertEquals("refreshed-token", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(FirebaseService.PROPERTY_REG_ID, ""));
    }

    /** A data push shows a notification titled with the brand's app name and its type's icon, opening Main;
     *  a clearing, empty or malformed push shows none. */
    @Test
    public void messagesPostNotifications() {
        registerPhone("12345678", "secret12");
        Notification n = push("{\"message\":\"Alarm at site 101\",\"sound\":true,\"type\":\"alert\"}");
        assertEquals(backend.find("Brand", "1").getAttribute("AppName"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarm at site 101", n.extras.getString(Notification.EXTRA_TEXT));
        // Alert and task types choose different small icons, which the next checks tell apart.
        assertEquals(R.drawable.alerts_small, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        // Only this bit is checked, so other flags may be set as well.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(R.drawable.tasks_small, push("{\"message\":\"New task\",\"sound\":false,\"type\":\"task\"}").getSmallIcon().getResId());

        // Four cases must post nothing: a clearing message, an empty text, a missing type, and
        // text that is not JSON.
        assertNull(push("{\"message\":\"Gone\",\"sound\":false,\"clear\":true,\"type\":\"alert\"}"));
        assertNull(push("{\"message\":\"\",\"sound\":false,\"type\":\"task\"}"));
        assertNull(push("{\"message\":\"No type\",\"sound\":false}"));
        assertNull(push("not json"));
    }

    /** Delivers a data push to the service as the push service does, and returns the notification it shows. */
    private static Notification push(String nMessage) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first keeps a notification left over from the previous push from being mistaken
        // for this one.
        manager.cancelAll();
        // The payload travels as the "nMessage" extra of a messaging event intent, the way a data
        // message reaches the service.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender").putExtra("nMessage", nMessage);
        // startCommand with flags 0 and start id 1 delivers the intent, and destroy ends the
        // service before the check.
        Robolectric.buildService(FirebaseService.class, intent).create().startCommand(0, 1).destroy();
        // Returns null when no notification with id 0 was posted, which is what the negative cases
        // rely on.
        return shadowOf(manager).getNotification(0);
    }
}
