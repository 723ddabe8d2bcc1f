/*
 * Receives FCM messages and token changes and turns data payloads into notifications that open
 * HomeActivity. onCreate makes sure the notification channels exist. onMessageReceived drops
 * messages while PushManager reports push disabled; otherwise it parses the camera id, event time,
 * text and severity from the data map with fallbacks and hands them to sendNotification.
 * sendNotification builds two HomeActivity intents, one carrying the event time and one for the
 * live view, and posts a notification whose channel, sound, vibration and priority follow the
 * severity. onNewToken re-registers with the backend only while push is enabled.
 */
package com.tellelin.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tellelin.android.R;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.push.PushManager;

import java.util.Objects;

public class VPMessagingService extends FirebaseMessagingService {

    /*** Constants ***/
    public static final String IS_PUSH_NOTIFICATION = "isPushNotification";
    public static final String CAMERA_ID_KEY = "cameraId";
    public static final String EVENT_DATE_MS = "eventDateMillis";
    public static final String CAMERA_LOST = "Camera(s) lost";
    public static final String CAMERA_BACK = "Camera(s) back";
    public static final String WARN_TYPE_KEY = "severity";
    private static final String TAG = "VPMessagingService";
    private static final String SIMPLE_MESSAGE_KEY = "simple_message";

    /**
     * Returns -1 when the id is absent or not a valid long; for example "abc" gives -1 after a
     * debug log.
     */
    private long getCameraId(String cameraIdString) {
        long cameraId = -1;
        try {
            if (cameraIdString != null) {
                cameraId = Long.parseLong(cameraIdString);
            }
        } catch (NumberFormatException ne) {
            Log.d(TAG, "Unable to convert CameraId (String to Long) : " + cameraIdString);
        }
        return cameraId;
    }

    private String getDefaultChannelId(SeverityType severityType) {
        String channelId = null;
        // Channels exist only from API 26, where each severity has its own channel; older versions
        // get the default channel id, which NotificationCompat ignores there anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = getApplicationContext().getString(severityType.getNotificationChannelIdRes());
        } else {
            channelId = getApplicationContext().getString(R.string.default_notification_channel_id);
        }
        return channelId;
    }

    /**
     * Falls back to the current time when the value is absent or unparsable, so a notification
     * always has a timestamp to hash and pass on.
     */
    private long getEventDateMs(String eventDateMsString) {
        long eventDateMs = System.currentTimeMillis();
        try {
            if (eventDateMsString != null) {
                eventDateMs = Long.parseLong(eventDateMsString);
            }
        } catch (NumberFormatException ne) {
            Log.d(TAG, "Unable to convert EventDateMs (String to Long) : " + eventDateMsString);
        }
        return eventDateMs;
    }

    /**
     * Null or empty text maps to INFORMATION; any other text must equal a constant name exactly,
     * case included, because valueOf accepts nothing else.
     */
    private SeverityType getSeverityType(String warnType) {
        if ((warnType == null) || warnType.isEmpty()) {
            return SeverityType.INFORMATION;
        } else {
            return SeverityType.valueOf(warnType);
        }
    }

    private void sendNotification(@NonNull String message, Long cameraId, long eventDateMs, SeverityType severityType) {
        String channelId = getDefaultChannelId(severityType);

        // The same camera id, event time and text give the same id, so a repeated push replaces
        // the earlier notification instead of adding one.
        int notificationUniqueId = Objects.hash(cameraId, eventDateMs, message);
        //We want to build the same activity for both intents (one with event, one without)
        Intent onLiveIntent = new Intent(this, HomeActivity.class);
        onLiveIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id as the action makes intents of different notifications unequal under
        // Intent.filterEquals, which ignores extras, so their PendingIntents are not shared across
        // notifications.
        onLiveIntent.setAction(Integer.toString(notificationUniqueId));
        onLiveIntent.putExtra(CAMERA_ID_KEY, cameraId);
        // The live intent carries event time 0, and the event intent is copied from it before its
        // own time is set.
        onLiveIntent.putExtra(EVENT_DATE_MS, 0L);
        onLiveIntent.putExtra(IS_PUSH_NOTIFICATION, true);
        Intent onEventIntent = new Intent(onLiveIntent);

        // Camera lost or back messages have no event to show, so both intents stay live and the
        // action buttons below are skipped.
        if (!message.contains(CAMERA_LOST) && !message.contains(CAMERA_BACK)) {
            //Overwrite EVENT_DATE_MS for the second intent
            onEventIntent.putExtra(EVENT_DATE_MS, eventDateMs);
        }

        int intentSupFlag = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // SDK 31+ requires an explicit mutability flag on PendingIntents
            intentSupFlag = PendingIntent.FLAG_MUTABLE;
        }

        //In some cases, we don't want to see the event
        PendingIntent onEventPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), onEventIntent, intentSupFlag);
        // The two intents differ only in extras, so distinct request codes (the current time and
        // that plus one) keep them as two separate PendingIntents within one notification.
        PendingIntent onLivePendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, onLiveIntent, intentSupFlag);

        //NotificationManager needs the notificationId and the builder to display the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification body opens the event intent, which for lost or back messages is
        // identical to the live one.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getApplicationName())
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(getResources().getColor(R.color.push_accent_color))
                .setAutoCancel(true)
                .setContentIntent(onEventPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLights(getResources().getColor(R.color.push_led_color), 2000, 2000);

        // From API 26 the channel's own sound, vibration and importance take precedence, so these
        // builder settings matter mainly on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSound(NotificationUtils.getNotificationSound(this, severityType));
            switch (severityType) {
                case INFORMATION:
                    break;
                case ERROR:
                    // Fall through
                case WARNING:
                    notificationBuilder.setVibrate(NotificationUtils.vibratePattern);
                    break;
            }
        } else {
            //Lollipop+ only parameters
            notificationBuilder
                    .setSound(NotificationUtils.getNotificationSound(this, severityType))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (!severityType.equals(SeverityType.INFORMATION)) {
                notificationBuilder.setVibrate(NotificationUtils.vibratePattern);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
        }
        if (!message.contains(CAMERA_LOST) && !message.contains(CAMERA_BACK)) {
            notificationBuilder.addAction(
                    android.R.drawable.ic_media_play,
                    getResources().getString(R.string.push_action_see_event),
                    onEventPendingIntent
            );
            notificationBuilder.addAction(
                    android.R.drawable.ic_menu_view,
                    getResources().getString(R.string.push_action_see_live),
                    onLivePendingIntent
            );
        }
        notificationManager.notify(notificationUniqueId, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FCMHelper.createNotificationChannels(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Received a new notification message in foreground");
        // Push can be switched off in preferences while the token stays valid, so each message
        // checks the setting first.
        if (!PushManager.getInstance(getApplicationContext()).isPushEnabled()) {
            Log.d(TAG, "Ingore message. Push Notifications are disabled in preferences");
            return;
        }

        // This will be sent as data payload and not as notification payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            long cameraId = getCameraId(remoteMessage.getData().get(CAMERA_ID_KEY));
            long eventDateMs = getEventDateMs(remoteMessage.getData().get(EVENT_DATE_MS));
            String msgToDisplay = remoteMessage.getData().get(SIMPLE_MESSAGE_KEY);
            SeverityType severityType = getSeverityType(remoteMessage.getData().get(WARN_TYPE_KEY));
            // Without non-empty text nothing is posted, whatever the other fields hold.
            if (msgToDisplay != null && !msgToDisplay.isEmpty()) {
                sendNotification(msgToDisplay, cameraId, eventDateMs, severityType);
            } else {
                Log.e(TAG, "No message in the notification. We don't show the notification");
            }

        }
    }

    @Override
    public void onNewToken(String FCMToken) {
        super.onNewToken(FCMToken);
        Log.d(TAG, "Received a new FCM Token");

        // Registration passes null as the activity because a service has none.
        if (PushManager.getInstance(this.getApplicationContext()).isPushEnabled()) {
            Log.d(TAG, "Push is enabled -> Need to register to backend");
            // send the token to the backend
            PushManager.getInstance(this.getApplicationContext()).registerToBackend(FCMToken, null);
        } else {
            Log.d(TAG, "Push is disabled -> Nothing to do");
        }

    }

    private String getApplicationName() {
        // Reads the label resource id declared for the application and resolves it for use as the
        // notification title.
        int stringId = getApplication().getApplicationInfo().labelRes;

        return getResources().getString(stringId);
    }
}
