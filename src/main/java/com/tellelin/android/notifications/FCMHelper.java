/*
 * Prepares the device side of push messaging: it checks that Google Play Services is usable,
 * creates a notification channel per SeverityType plus a default channel, and fetches the FCM
 * token for PushManager to register with the backend. createNotificationChannels feeds each
 * severity to the first createChannel overload. That overload derives the id, name, importance and
 * sound, then passes them to the second overload, which builds and registers the channel. Channels
 * are only created on API 26 and above.
 */
package com.tellelin.android.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tellelin.android.R;
import com.tellelin.android.push.PushManager;

public class FCMHelper {

    private static final String LOG_TAG = "FCMHelper";

    /**** Constants ****/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private FCMHelper() {
        // Prevent instantiation.
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Checks if Google Play Services is available and shows a resolution dialog if the user can fix it
     *
     * @param activity the current activity
     */
    public static void checkIfPlayServicesAreAvailable(Activity activity) {
        // Any result other than SUCCESS means Play Services cannot be used right now; resolvable
        // cases get the system dialog, others only a warning, and in neither case is the caller
        // stopped.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // The dialog's outcome arrives in the activity's onActivityResult under
                // PLAY_SERVICES_RESOLUTION_REQUEST.
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(LOG_TAG, "This device is not supported for notifications.");
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context, SeverityType severityType) {
        String id = context.getString(severityType.getNotificationChannelIdRes());
        String name = context.getString(severityType.getNotificationChannelNameRes());
        // Only WARNING and ERROR get IMPORTANCE_HIGH, which allows heads-up display; INFORMATION
        // stays at IMPORTANCE_DEFAULT.
        int importance = severityType == SeverityType.WARNING || severityType == SeverityType.ERROR ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        Uri sound = NotificationUtils.getNotificationSound(context, severityType);
        createChannel(context, id, name, importance, sound);
    }

    public static void createNotificationChannels(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each constant gets a channel whose id comes from the same string resource that
            // VPMessagingService uses to choose the channel on API 26 and above.
            for (SeverityType severityType : SeverityType.values()) {
                createChannel(context, severityType);
            }

            String id = context.getString(R.string.default_notification_channel_id);
            String name = context.getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // With a null sound the channel keeps the system default notification sound; this id
            // is what VPMessagingService passes below API 26.
            createChannel(context, id, name, importance, null);
        }
    }

    public static void registerToBackendInBackground(@Nullable final Activity activity) {
        Log.i(LOG_TAG, "Register to backend for push notifications");
        // The token arrives asynchronously, and the listener hands it to PushManager together with
        // the activity, which may be null.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(final String FCMToken) {
                        Log.i(FCMHelper.getLogTag(), "FCM Token retrieved. Will send it to backend");
                        // send the FCM token to the backend
                        PushManager.getInstance(activity).registerToBackend(FCMToken, activity);
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(Context context, String id, String name, int importance, Uri sound) {
        // The channel starts at IMPORTANCE_DEFAULT, and setImportance then applies the passed
        // level before registration.
        int NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, NOTIFICATION_IMPORTANCE);
        channel.setDescription(context.getString(R.string.default_notification_channel_description));
        channel.enableVibration(true);
        channel.setVibrationPattern(NotificationUtils.vibratePattern);
        channel.setImportance(importance);

        if (sound != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(sound, audioAttributes);
        }

        // Register the NotificationChannel object with the system
        channel.setLightColor(ContextCompat.getColor(context, R.color.push_accent_color));
        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (notificationManager != null) {
            // For an id that already exists the system only updates the name and description, so
            // repeated calls on each service start keep the earlier importance, sound and
            // vibration.
            notificationManager.createNotificationChannel(channel);
        }
    }

}
