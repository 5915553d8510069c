/*
 * Receives push messages and registration tokens, and keeps the current token in the app's default
 * shared preferences. A data message carries a JSON string under the "nMessage" key;
 * onMessageReceived parses it into a PushNotificationData and passes it to sendNotification, which
 * builds a notification that opens ActivityMain and posts it. Tokens reach storeRegistrationId
 * either from the system through onNewToken or on request through retrieveToken, and
 * getRegistrationId reads the stored one back. The callbacks in registerForPush and retrieveToken
 * use the Context given to the second constructor, and onNewToken falls back to the service itself
 * when no Context was given.
 */
package com.ixtetor.infowire.IOTApp.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.managers.UserPreferencesManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService {

    private static final String INFOWIRE_PREFERENCES = "INFOWIRE_PREFERENCES";
    /**
     * Preference key for the last stored token; storeRegistrationId writes it and
     * getRegistrationId reads it.
     */
    public static final String PROPERTY_REG_ID = "push_registration_id";
    /**
     * Preference key for the versionCode that is saved together with each new token.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Tag used on log messages.
     */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Set by the Context constructor; on the instance the system creates with the no-argument
     * one, onNewToken uses the service itself.
     */
    private Context _context;

    /**
     * Leaves _context null, so onNewToken later substitutes the service itself.
     */
    public FirebaseService() {
        super();
    }

    /**
     * The context given here is the one the Toast in registerForPush and the token store in
     * retrieveToken run against.
     */
    public FirebaseService(Context context) {
        super();
        this._context = context;
    }

    /**
     * Subscribes to the "notifications" topic asynchronously; the outcome is only logged and shown
     * as a short Toast, and a failed task is reported with the word "unsubscribed".
     */
    public void registerForPush() {
        FirebaseMessaging.getInstance().subscribeToTopic("notifications")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = "subscribed";
                        if (!task.isSuccessful()) {
                            msg = "unsubscribed";
                        }
                        Log.d(TAG, msg);
                        Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Requests the current instance token asynchronously; on success it goes through
     * storeRegistrationId, and on failure only a warning is logged and nothing is stored.
     */
    public void retrieveToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        String token = task.getResult().getToken();
                        storeRegistrationId(_context, token);
                    }
                });
    }

    /**
     * Because getString defaults to "", a missing key and a stored empty value both come back as
     * "" and are logged the same way.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v("infowire", "Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * Token and version are kept in the app-wide default SharedPreferences file, not in a file of
     * their own.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads versionCode of the app's own installed package; a NameNotFoundException for that name
     * is rethrown as a RuntimeException.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Only data messages that carry an "nMessage" entry lead to a notification here; a payload
     * with only a notification part is just logged by this method.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().get("nMessage"));
            // json object of {message:"", sound:true, clear:false, type:"alert|task"}

            if(remoteMessage.getData().containsKey("nMessage")) {
                JSONObject data = null;
                try {
                    // A malformed string, or a missing "message", "sound" or "type" key (getString
                    // and getBoolean throw on absent keys), ends in the catch, so no notification
                    // is shown.
                    data = new JSONObject(remoteMessage.getData().get("nMessage"));

                    PushNotificationData notificationData = new PushNotificationData();

                    // put in notification data
                    notificationData.mainMessage = data.getString("message");

                    notificationData.sound = data.getBoolean("sound");

                    // "clear" is the only optional key and defaults to false; when it is true,
                    // sendNotification posts nothing.
                    if (data.has("clear")) {
                        notificationData.clear = data.getBoolean("clear");
                    } else {
                        notificationData.clear = false;
                    }

                    notificationData.messageType = data.getString("type");

                    sendNotification(notificationData);
                } catch (JSONException e) {
                    Log.w("infowire", "Invalid JSON notification received");
                    return;
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * A refreshed token is stored only locally, through the same path retrieveToken uses.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        if(_context==null) {
            _context = this; // the system's instance is a context of its own
        }
        storeRegistrationId(_context, refreshedToken);
    }

    /**
     * Writes the token and the current versionCode together, and skips the write when the token
     * equals the stored one. Example: with "abc" stored, a new "abc" returns early, while "xyz"
     * replaces both entries.
     */
    private void storeRegistrationId(Context context, String regId) {
        if(regId.equals(getRegistrationId(context)))
            return; //no change, already have this one registered

        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);

        Log.i("infowire", "Saving regId  " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes to disk synchronously before returning, so a following getRegistrationId
        // sees the new token.
        editor.commit();
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data data for the notification
     */
    private void sendNotification(PushNotificationData data) {
        // A message marked clear, or one whose text is null or empty, posts nothing.
        if(data.clear==true)
            return;

        if(data.mainMessage==null || data.mainMessage.length()==0)
            return;

        // Tapping the notification opens ActivityMain; with CLEAR_TOP an instance already in the
        // task is brought forward and the activities above it are closed.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API level S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // only there; FLAG_UPDATE_CURRENT makes each new message refresh the existing
        // PendingIntent for request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);

        // The same channel id serves the builder and the channel created below; the title comes
        // from the active branding's app name.
        String channelId = getString(R.string.default_notification_channel_id);
        String appName = UserPreferencesManager.current().getActiveBranding().appName;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(appName)
                        .setContentText(data.mainMessage)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent);

        // The type decides the small icon: "alert" or "task", in any letter case, replace the
        // launcher icon, and any other value keeps it.
        if(data.messageType.equalsIgnoreCase("alert")) {
            notificationBuilder.setSmallIcon(R.drawable.alerts_small);
        }

        if(data.messageType.equalsIgnoreCase("task")) {
            notificationBuilder.setSmallIcon(R.drawable.tasks_small);
        }
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().
                bigText(data.mainMessage));

        if(data.sound==true) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset the settings the user
            // changed, so this call can run for every message.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "IoTApp",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
