/*
 * Tests the player's toolbar tools against the server log: PTZ gestures, triggering the output,
 * push-to-talk audio, the heatmap and the people counter's live counts and charts. served() and
 * count() match substrings of logged requests; many patterns end with a space, so that, for
 * example, "zoomspeed=20 " cannot match a logged "zoomspeed=200". pick() clicks a tool button and
 * calls the pop-up menu's click listener with the item whose id it is given. Camera row 0 is 101,
 * which has output, push-to-talk, the heatmap and sound; row 1 is 102, which has PTZ and a people
 * counter with occupancy but none of the other tools.
 */
package com.tellelin.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.ptz.PTZGestureShowcaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The player's tools: PTZ, the output, push-to-talk, the heatmap and the people counter.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerToolsTest {
    @Rule
    public final Host host = new Host();

    private static boolean served(String request) {
        // A substring match anywhere in any logged request line.
        return Host.serverLog.stream().anyMatch(line -> line.contains(request));
    }

    private static long count(String request) {
        return Host.serverLog.stream().filter(line -> line.contains(request)).count();
    }

    /** Opens the tool's pop-up menu and picks the item with this id. */
    private static void pick(PlayerActivity player, int button, int item) {
        player.findViewById(button).performClick();
        // The pop-up opened by the click is the latest one.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The item is found by id, not by position, and its listener is called directly instead of
        // through a menu view.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
    }

    private static void touch(View view, long down, long at, int action, float x, float y) {
        // A single-finger event with no meta state, delivered after touch() lets queued work run.
        PlaybackTest.touch(view, MotionEvent.obtain(down, at, action, x, y, 0));
    }

    @Test
    public void ptzGesturesSteerTheCameraAfterTheShowcase() throws Exception {
        // Row 1 is camera 102, which supports PTZ.
        PlayerActivity player = PlayerTest.openCamera(host, 1);
        PlayerTest.awaitPlaying(player, "live/102");
        View ptz = player.findViewById(R.id.player_toolbar_ptz_btn);
        assertEquals(View.VISIBLE, ptz.getVisibility());
        ptz.performClick();
        // Turning PTZ on shows a toast.
        assertEquals(player.getString(R.string.ptz_activated_msg), ShadowToast.getTextOfLatestToast());

        // The first time, the showcase explains the four gestures and remembers that it was seen.
        ActivityController<PTZGestureShowcaseActivity> showcase = Host.launchNext();
        TextView title = showcase.get().findViewById(R.id.ptzShowcaseTitle);
        // Each press of the button moves to the next of the four titles, in this order; the fourth
        // press closes the showcase.
        for (int title_ : new int[]{R.string.ptz_showcase_center_title, R.string.ptz_showcase_pantilt_title,
                R.string.ptz_showcase_zoom_title, R.string.ptz_showcase_zoomout_title}) {
            assertEquals(player.getString(title_), title.getText().toString());
            showcase.get().findViewById(R.id.ptzShowcaseButton).performClick();
        }
        assertTrue(showcase.get().isFinishing());
        // The key is spelled as the app stores it; the default true would be read if nothing had
        // been saved.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("PTZ_SOWCASE_ENABLED_KEY", true));

        // A drag down and right by half the shorter side pans left at half speed and tilts up; lifting stops.
        View video = player.findViewById(R.id.smartMediaPlayerSurface);
        // x and y are the video's centre, and half is half its shorter side: on a 1920x1080 view,
        // 540.
        float x = video.getWidth() / 2f, y = video.getHeight() / 2f, half = Math.min(video.getWidth(), video.getHeight()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(video, down, down, MotionEvent.ACTION_DOWN, x, y);
        touch(video, down, down + 100, MotionEvent.ACTION_MOVE, x + half, y + half);
        touch(video, down, down + 200, MotionEvent.ACTION_UP, x + half, y + half);
        // The drag gives pan speed -25 and tilt speed 25; the lift then sends both speeds as 0.
        Host.await(() -> served("continuouspantiltmove/102?panspeed=-25&tiltspeed=25 ")
                && served("continuouspantiltmove/102?panspeed=0&tiltspeed=0 "));

        // A double tap in the middle centres the camera on the middle of its picture.
        down = SystemClock.uptimeMillis();
        // The four events are dispatched directly, without touch()'s 150 ms of queued work, so the
        // second tap (150 ms after the first) stays within the double-tap window.
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down + 150, down + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(down + 150, down + 200, MotionEvent.ACTION_UP, x, y, 0));
        // The middle of the camera's 1920x1080 image is 960, 540.
        Host.await(() -> served("center/102?xCoordinate=960&yCoordinate=540&imageWidth=1920&imageHeight=1080 "));

        // Spreading two fingers zooms in; letting go stops.
        down = SystemClock.uptimeMillis();
        // The spread is 0.205 of the view's diagonal, added to the 40 px the fingers start apart.
        float spread = (float) Math.hypot(video.getWidth(), video.getHeight()) * 0.205f;
        PlaybackTest.touch(video, PlaybackTest.fingers(down, MotionEvent.ACTION_DOWN, x - 20));
        // The second finger joins at index 1, 40 px from the first.
        PlaybackTest.touch(video, PlaybackTest.fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, x + 20));
        // A move with no change in spread sets the starting distance before the fingers spread.
        PlaybackTest.touch(video, PlaybackTest.fingers(down, MotionEvent.ACTION_MOVE, x - 20, x + 20));
        PlaybackTest.touch(video, PlaybackTest.fingers(down, MotionEvent.ACTION_MOVE, x - 20 - spread / 2, x + 20 + spread / 2));
        PlaybackTest.touch(video, PlaybackTest.fingers(down, MotionEvent.ACTION_UP, x));
        // Zoom speed 20 while spreading, then 0 once the fingers lift.
        Host.await(() -> served("continuouszoommove/102?zoomspeed=20 ") && served("continuouszoommove/102?zoomspeed=0 "));

        ptz.performClick();
        assertEquals(player.getString(R.string.ptz_deactivated_msg), ShadowToast.getTextOfLatestToast());
        // Turning PTZ off removes the video's touch listener, so later touches no longer steer the
        // camera.
        assertEquals(null, shadowOf(video).getOnTouchListener());
    }

    @Test
    public void leavingLiveTurnsPtzOff() throws Exception {
        // The showcase is marked as seen, so turning PTZ on opens no extra activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PTZ_SOWCASE_ENABLED_KEY", false).commit();
        PlayerActivity player = PlayerTest.openCamera(host, 1);
        PlayerTest.awaitPlaying(player, "live/102");
        View ptz = player.findViewById(R.id.player_toolbar_ptz_btn);
        ptz.performClick();
        View video = player.findViewById(R.id.smartMediaPlayerSurface);
        assertNotNull(shadowOf(video).getOnTouchListener());

        ViewGroup timeline = player.findViewById(R.id.timeline_RL);
        PlaybackTest.afterTimelineRefresh(timeline);
        // Half a width back is an hour into the record.
        PlaybackTest.drag(timeline, timeline.getRootView().getWidth() / 2f);
        Host.await(() -> Host.cameraLog.stream().anyMatch(line -> line.startsWith("PLAY record/102")));
        // Playing a record hides the PTZ button, clears its activated state and removes the touch
        // listener.
        assertEquals(View.GONE, ptz.getVisibility());
        assertFalse(ptz.isActivated());
        assertEquals(null, shadowOf(video).getOnTouchListener());
    }

    @Test
    public void theOutputIsTriggeredAfterConfirmation() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        View output = player.findViewById(R.id.player_toolbar_trigger_output_btn);
        assertEquals(View.VISIBLE, output.getVisibility());
        output.performClick();
        // The confirmation dialog is the latest dialog shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.activate_output_confirmation_ask), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new dialog replacing the question shows that the request has completed.
        Host.await(() -> ShadowDialog.getLatestDialog() != ask);
        assertEquals(player.getString(R.string.activate_output_confirmation_done),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A single confirmation sends exactly one output request.
        assertEquals(1, count("activate-output/101 "));

        // Leaving the player before the button comes back, five seconds later, is no crash.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default handler is swapped so that an exception thrown by a task posted after the
        // fragment is removed is captured instead of going unnoticed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // commitNow removes the fragment at once, before the button's delayed restore runs.
            player.getSupportFragmentManager().beginTransaction().remove(Host.fragment(player, PlayerFragment.class)).commitNow();
            // 5.5 s passes the five seconds after which the button would come back.
            Host.pass(5500);
            assertNull(crash.get());
        } finally {
            // The original handler is restored even if the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aCameraWithoutToolsShowsNone() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 1);
        PlayerTest.awaitPlaying(player, "live/102");
        // A second's wait lets the tools settle before their visibility is checked.
        Host.pass(1000);
        for (int tool : new int[]{R.id.player_toolbar_trigger_output_btn, R.id.player_toolbar_push_to_talk_btn,
                R.id.player_toolbar_heatmap_btn, R.id.player_toolbar_mute_btn}) {
            assertEquals(View.GONE, player.findViewById(tool).getVisibility());
        }
        // Camera 102 still shows the people counter.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_toolbar_people_counter_btn).getVisibility());
    }

    /**
     * Allows the microphone, opens the first camera with its sound on, and shows push-to-talk; the
     * stand-in camera's file of what it was sent starts empty.
     */
    private PlayerActivity openPushToTalk() throws Exception {
        // Without the microphone permission, push-to-talk cannot record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The file is removed so its length counts only this test's audio; delete() returning
        // false because it is absent is ignored.
        new File("target/stubs-test/audio-101.ulaw").delete();
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        // The player's sound is turned on, so muting it while talking can be seen.
        player.findViewById(R.id.player_toolbar_mute_btn).performClick();
        player.findViewById(R.id.player_toolbar_push_to_talk_btn).performClick();
        return player;
    }

    @Test
    public void pushToTalkSendsTheMicrophoneAsMuLaw() throws Exception {
        // The microphone hears these samples over and over, in real time.
        short[] samples = {0, 1000, -1000, 32767, -32768, 100, -8};
        // muLaw holds the byte expected for the sample at the same index of samples.
        byte[] muLaw = {(byte) 0xff, (byte) 0xce, 0x4e, (byte) 0x80, 0x00, (byte) 0xf2, 0x7e};
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/16 ms paces the source at 8000 samples a second: 1600 bytes
                    // are 800 16-bit samples and take 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes.
                    return 0;
                }
                // Each sample is written low byte first, then high byte.
                for (int i = offset; i < offset + size; i += 2) {
                    // heard keeps counting across reads, so each read continues the sequence where
                    // the last one stopped.
                    short sample = samples[heard.getAndIncrement() % samples.length];
                    buffer[i] = (byte) sample;
                    buffer[i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        PlayerActivity player = openPushToTalk();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        File received = new File("target/stubs-test/audio-101.ulaw");
        assertEquals(View.VISIBLE, player.findViewById(R.id.push_to_talk_container).getVisibility());
        View talk = player.findViewById(R.id.push_to_talk_btn);
        long down = SystemClock.uptimeMillis();
        touch(talk, down, down, MotionEvent.ACTION_DOWN, 5, 5);
        // While talking, the player is muted; more than 8000 bytes received is more than a second
        // of audio at one byte a sample.
        Host.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC) && received.length() > 8000);
        touch(talk, down, down + 1000, MotionEvent.ACTION_UP, 5, 5);
        Host.await(() -> player.getString(R.string.ptt_communication_closed).equals(ShadowToast.getTextOfLatestToast()));
        // After the channel closes, the player is heard again.
        Host.await(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The audio output URL was asked for before sending.
        assertTrue(served("cameras/audio/101/output/url "));

        byte[] sent = Files.readAllBytes(received.toPath());
        byte[] expected = new byte[sent.length];
        // The expected bytes repeat the table from the first sample on, so a dropped, added or
        // reordered sample makes the arrays differ.
        for (int i = 0; i < sent.length; i++) {
            expected[i] = muLaw[i % muLaw.length];
        }
        assertArrayEquals(expected, sent);
    }

    @Test
    public void pushToTalkRecordsNothingWithoutTheUrlInTime() throws Exception {
        PlayerActivity player = openPushToTalk();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        File received = new File("target/stubs-test/audio-101.ulaw");
        View talk = player.findViewById(R.id.push_to_talk_btn);

        // Let go before the URL comes, and it comes only once the stop is due: nothing is recorded.
        long down = SystemClock.uptimeMillis();
        touch(talk, down, down, MotionEvent.ACTION_DOWN, 5, 5);
        // The lift is dispatched directly, 100 ms after the touch, without waiting for queued
        // work, so it comes before the URL.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        // Real time passes so that the URL arrives only after the stop is due.
        Thread.sleep(2500);
        Host.await(() -> served("cameras/audio/101/output/url "));
        Host.await(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // The file is never created, so nothing was sent.
        assertFalse(received.exists());

        // Without the URL, the player is heard again at once.
        host.stopServer();
        down = SystemClock.uptimeMillis();
        // With the server stopped, pressing again cannot get the URL.
        touch(talk, down, down, MotionEvent.ACTION_DOWN, 5, 5);
        Host.await(() -> player.getString(R.string.ptt_url_not_retrieved_msg).equals(ShadowToast.getTextOfLatestToast()));
        // The player was not left muted.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(received.exists());
    }

    @Test
    public void theHeatmapOfAnIntervalEndsNow() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        Host.await(() -> player.findViewById(R.id.player_toolbar_heatmap_btn).getVisibility() == View.VISIBLE);
        // The item with id 1 is picked.
        pick(player, R.id.player_toolbar_heatmap_btn, 1);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The menu's first four items, in order.
        assertEquals("Off|Last hour|Last day|Last 7 days", menu.getItem(0).getTitle() + "|" + menu.getItem(1).getTitle()
                + "|" + menu.getItem(2).getTitle() + "|" + menu.getItem(3).getTitle());

        ImageView heatmap = player.findViewById(R.id.heatmapImageView);
        Host.await(() -> served("heatmap/history/101?") && heatmap.getVisibility() == View.VISIBLE);
        // The begin and end dates are taken from the first heatmap request; the trailing space
        // marks the end of its query.
        Matcher dates = Pattern.compile("heatmap/history/101\\?beginDate=(\\d+)&endDate=(\\d+) ").matcher(
                Host.serverLog.stream().filter(line -> line.contains("heatmap/history")).findFirst().get());
        assertTrue(dates.find());
        long begin = Long.parseLong(dates.group(1)), end = Long.parseLong(dates.group(2));
        // 3600000 ms is one hour, the span of "Last hour".
        assertEquals(3600000, end - begin);
        // The interval ends within 20 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 20000);

        pick(player, R.id.player_toolbar_heatmap_btn, R.id.heatmap_item_disabled);
        // Choosing "Off" hides the heatmap.
        assertEquals(View.GONE, heatmap.getVisibility());
    }

    @Test
    public void liveCountsRefreshUntilAnotherToolTakesOver() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        // The heatmap button being visible shows the tools are ready.
        Host.await(() -> player.findViewById(R.id.player_toolbar_heatmap_btn).getVisibility() == View.VISIBLE);
        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_live);
        View overlay = player.findViewById(R.id.people_counter_overlay);
        Host.await(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("In: 132", ((TextView) player.findViewById(R.id.people_counter_live_in_text_view)).getText().toString());
        assertEquals("Out: 118", ((TextView) player.findViewById(R.id.people_counter_live_out_text_view)).getText().toString());
        // A second realtime request shows the counts refresh.
        Host.await(() -> count("peoplecounter/realtime/101 ") == 2);
        Host.pass(1000);

        // The heatmap replaces the counts, and they are no longer fetched.
        pick(player, R.id.player_toolbar_heatmap_btn, 1);
        Host.await(() -> overlay.getVisibility() == View.GONE);
        // In 11 s with the heatmap shown, no further count request is made.
        Host.pass(11000);
        assertEquals(2, count("peoplecounter/realtime/101 "));
    }

    @Test
    public void theChartPagesOpenWithTheCameraResolutionAndColours() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 1);
        PlayerTest.awaitPlaying(player, "live/102");
        // The bearer string is appended to the chart URL as its access token; Pattern.quote makes
        // its characters match literally.
        String token = UserManager.getInstance(player).getBearerAuthString();
        WebView page = player.findViewById(R.id.peopleCounterWebview);

        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_weekly);
        // The weekly chart uses a resolution of 86400000 ms, one day, and camera 102's URL carries
        // an occupancy colour.
        String url = host.serverUrl() + "/vms-webview/peopleCounterApp/index.html#/cameraId/102/inColorHex/1F4E79/outColorHex/F39C12/"
                + "occupancyColorHex/F39C12/resolutionMs/86400000/refDate/(\\d+)\\?access_token=" + Pattern.quote(token);
        Matcher weekly = Pattern.compile(url).matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl(), weekly.matches());
        // The reference date is within 20 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(weekly.group(1))) < 20000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.peopleCounterWebviewContainer).getVisibility());

        // The live counts of an occupancy camera include the occupancy.
        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_live);
        TextView occupancy = player.findViewById(R.id.people_counter_live_occupancy_text_view);
        Host.await(() -> player.findViewById(R.id.people_counter_overlay).getVisibility() == View.VISIBLE);
        // The occupancy count appears only for this occupancy camera.
        assertEquals("Occupancy: 15", occupancy.getText().toString());
        // Live counts hide the chart.
        assertEquals(View.GONE, player.findViewById(R.id.peopleCounterWebviewContainer).getVisibility());
    }

    @Test
    public void theDailyChartOfAPeopleCounter() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        // The live counts, then the daily chart before they come: they stay hidden when they do.
        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_live);
        // The daily chart is picked before the live counts arrive.
        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_daily);
        Host.await(() -> served("peoplecounter/realtime/101 "));
        Host.pass(1000);
        // The counts arrive after the chart was picked and stay hidden.
        assertEquals(View.GONE, player.findViewById(R.id.people_counter_overlay).getVisibility());
        String loaded = shadowOf((WebView) player.findViewById(R.id.peopleCounterWebview)).getLastLoadedUrl();
        // The daily chart uses a resolution of 3600000 ms, one hour, and camera 101's URL has no
        // occupancy colour.
        assertTrue(loaded, loaded.matches(Pattern.quote(host.serverUrl() + "/vms-webview/peopleCounterApp/index.html#/cameraId/101/inColorHex/1F4E79/outColorHex/F39C12/resolutionMs/3600000/refDate/")
                + "\\d+\\?access_token=.+"));

        // Turned off while the token cannot be refreshed, the chart goes and the user stays.
        UserManager users = UserManager.getInstance(player);
        // The token refresh will fail with a network error while the chart is being turned off.
        host.stopServerBeforeATokenRefresh();
        pick(player, R.id.player_toolbar_people_counter_btn, R.id.people_counter_disabled);
        Host.await(() -> player.findViewById(R.id.peopleCounterWebviewContainer).getVisibility() == View.GONE);
        // The user stays signed in although the refresh failed.
        assertTrue(users.isCurrentUserValid());
    }
}
