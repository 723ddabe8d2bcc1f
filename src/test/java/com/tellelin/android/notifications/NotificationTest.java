/*
 * Tests push messages from arrival to the screen they open. receive() hands the messaging service
 * a data map for camera 101 and returns the latest notification that the shadow
 * NotificationManager recorded; opened() reads the intent a PendingIntent carries without sending
 * it; open() delivers that intent to the running home activity and launches the player the home
 * starts in turn. Tests that check a notification's actions first wait for push to be enabled,
 * because with push off no notification is shown. The camera and server logs kept by the Host rule
 * show which stream the player asked for.
 */
package com.tellelin.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.player.PlaybackTest;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.push.PushManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push messages: the notification, its actions, and the player they open.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The rule supplies the signed-in home screen, the waits and the camera log that these tests
     * rely on.
     */
    @Rule
    public final Host host = new Host();

    /** The push service hands the app a message with this data. */
    private static Notification receive(String message, String severity, long eventDate) {
        Map<String, String> data = new HashMap<>();
        // Camera 101 is the camera whose "record/101" and "live/101" lines the tests look for in
        // the camera log.
        data.put("cameraId", "101");
        data.put("eventDateMillis", String.valueOf(eventDate));
        data.put("simple_message", message);
        data.put("severity", severity);
        // The service is created and its message callback is called directly on the test thread,
        // so the notification exists once this returns.
        Robolectric.setupService(VPMessagingService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // This is the last notification recorded so far, not necessarily one from this message: if
        // the message shows nothing, the previous one comes back, and if nothing was ever shown,
        // get(-1) throws.
        return shown.get(shown.size() - 1);
    }

    private static Intent opened(PendingIntent action) {
        // The saved intent is the one the PendingIntent was built with; nothing is started by
        // reading it.
        return shadowOf(action).getSavedIntent();
    }

    /** The notification's action opens the home screen, which opens the player. */
    private static PlayerActivity open(ActivityController<HomeActivity> home, PendingIntent action) {
        // The intent goes to the existing home screen as a new intent, the way a tapped
        // notification reaches a running task.
        home.newIntent(opened(action));
        Intent player = Host.nextStartedActivity();
        // The home screen does not play anything itself; it must start the player.
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        PlayerActivity activity = Host.<PlayerActivity>launch(player).get();
        Host.showSurfaces(activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void seeEventPlaysTheEventAndSeeLiveTheCamera() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        // Notifications are shown only once push is enabled, which happens asynchronously after
        // sign-in.
        Host.await(() -> PushManager.getInstance(home.get()).isPushEnabled());
        // The date is rounded down to a whole second and set half an hour back, because the
        // player's clock shows whole seconds. For example, 1000123456789 becomes 1000123456000 and
        // then 1000121656000.
        long eventDate = System.currentTimeMillis() / 1000 * 1000 - 1800000;
        Notification notification = receive("Intrusion at the entrance", "WARNING", eventDate);
        assertEquals(home.get().getString(R.string.warning_notification_channel_id), notification.getChannelId());
        // A warning gets two actions: "see event" first, then "see live".
        assertEquals(2, notification.actions.length);
        assertEquals(home.get().getString(R.string.push_action_see_event), notification.actions[0].title);
        // getLongExtra defaults to -1, so an extra that is missing cannot pass for an event date.
        assertEquals(eventDate, opened(notification.actions[0].actionIntent).getLongExtra("eventDateMillis", -1));
        // "See live" carries 0 instead of a date, which the player takes as no event to seek to.
        assertEquals(0, opened(notification.actions[1].actionIntent).getLongExtra("eventDateMillis", -1));

        PlayerActivity event = open(home, notification.actions[0].actionIntent);
        // The event action plays camera 101's record, not its live stream.
        Host.await(() -> Host.cameraLog.stream().anyMatch(line -> line.startsWith("PLAY record/101")));
        TextView shown = event.findViewById(R.id.timeline_play_time_TV);
        // The on-screen clock must be set and lie within five seconds of the event date.
        Host.await(() -> shown.getText().length() > 0 && Math.abs(PlaybackTest.shownTime(event) - eventDate) < 5000);
        // The event player is closed before the second action, so the live stream comes from a new
        // player.
        event.finish();

        open(home, notification.actions[1].actionIntent);
        Host.await(() -> Host.cameraLog.stream().anyMatch(line -> line.startsWith("PLAY live/101")));
    }

    @Test
    public void seeLiveWithoutANetworkSaysSo() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        // Half an hour back, as in the test above; only the "see live" action is used here.
        Notification notification = receive("Intrusion at the entrance", "WARNING", System.currentTimeMillis() - 1800000);
        home.newIntent(opened(notification.actions[1].actionIntent));
        Intent player = Host.nextStartedActivity();
        // The network is removed after the home screen has started the player but before the
        // player is created, so only the player's own check sees no connection.
        shadowOf((ConnectivityManager) home.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<PlayerActivity> screen = Host.launch(player);
        // The message is read from the latest dialog's standard message view.
        assertEquals(screen.get().getString(R.string.no_network_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Leaving the screen is no crash
        screen.pause().stop().destroy();
    }

    @Test
    public void severityChoosesTheChannelAndCameraStatusHasNothingToSee() throws Exception {
        host.signedInHome();
        Host.await(() -> PushManager.getInstance(RuntimeEnvironment.getApplication()).isPushEnabled());
        Context context = RuntimeEnvironment.getApplication();
        // Severity "ERROR" chooses the error channel, as "WARNING" chooses the warning channel
        // above.
        assertEquals(context.getString(R.string.error_notification_channel_id), receive("Disk failure", "ERROR", 1).getChannelId());
        // An empty severity, as a camera-status message has, chooses the info channel.
        Notification status = receive("Camera(s) lost: Entrance", "", 2);
        assertEquals(context.getString(R.string.info_notification_channel_id), status.getChannelId());
        // With nothing to play there are no actions, and tapping the notification opens the app
        // with an event date of 0.
        assertNull(status.actions);
        assertEquals(0, opened(status.contentIntent).getLongExtra("eventDateMillis", -1));

        // With push off, nothing is shown.
        PushManager.getInstance(context).restoreDefaultSettings();
        receive("Intrusion", "WARNING", 3);
        // The count stays at the two shown above. receive() still returns the earlier
        // notification, which is why this call does not fail.
        assertEquals(2, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aNotificationOpenedWhileSignedOutOpensAfterSignIn() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        Host.await(() -> PushManager.getInstance(home.get()).isPushEnabled());
        // Rounded to a whole second, half an hour back, as in the first test.
        long eventDate = System.currentTimeMillis() / 1000 * 1000 - 1800000;
        // The notification's own tap intent, not an action, carries the event date for a warning.
        Intent seeEvent = opened(receive("Intrusion at the entrance", "WARNING", eventDate).contentIntent);
        UserManager.getInstance(home.get()).logout();
        // Signed out, the app shows the login screen, perhaps more than once.
        Host.pass(1000);
        // Every activity started by the logout is drained, so the launches below are the ones this
        // intent causes.
        while (Host.nextStartedActivity() != null) {
            continue;
        }

        // A fresh home screen is built from the notification's intent, as when the notification is
        // tapped while signed out.
        Robolectric.buildActivity(HomeActivity.class, seeEvent).setup();
        ActivityController<Activity> login = Host.launchNext();
        host.signIn(login.get(), host.serverUrl());
        // After sign-in the app opens with an intent that still carries the event date, so nothing
        // is lost through the login screen.
        Intent next = Host.launchNext().get().getIntent();
        assertEquals(eventDate, next.getLongExtra("eventDateMillis", -1));
        Intent player = Host.nextStartedActivity();
        // The player is asked to play the event as a record at its date, not the live stream.
        assertEquals(Csts.MediaType.EVENT, player.getSerializableExtra(PlayerActivity.BUNDLE_TAG_MEDIATYPE));
        assertEquals(eventDate, player.getLongExtra("eventDateMillis", -1));
    }
}
