/*
 * Tests watching a camera live and playing back an event marker. openCamera() signs in, taps a row
 * of the camera list on the first page of the home pager, tears down the home screen, and launches
 * the player it started with its video surfaces shown. awaitPlaying() waits until the camera log
 * shows the stream, at least 21 more frames have been decoded, and the loading indicator has gone.
 * PlaybackTest and PlayerToolsTest reuse both helpers, and the tests read the camera log, the
 * frame count and the server log kept by the Host rule.
 */
package com.tellelin.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Watching a camera live, and an event marker's playback with its overlay, from the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public final Host host = new Host();

    /** Signs in, taps the camera at this row of the list and opens the player. */
    static PlayerActivity openCamera(Host host, int row) throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        // The camera list is the RecyclerView on the first page of the home pager.
        RecyclerView list = ((ViewPager) home.get().findViewById(R.id.homeViewPager)).getChildAt(0).findViewById(R.id.recycler_view);
        // The tests expect four cameras: rows 0 to 3.
        Host.await(() -> list.getChildCount() == 4);
        list.getChildAt(row).performClick();
        Intent intent = Host.nextStartedActivity();
        // The home screen is torn down before the player is launched from the intent it started.
        home.pause().stop().destroy();
        PlayerActivity player = Host.<PlayerActivity>launch(intent).get();
        Host.showSurfaces(player.getWindow().getDecorView());
        return player;
    }

    static void awaitPlaying(PlayerActivity player, String path) {
        // The count is taken before the wait, so frames decoded by an earlier stream do not count.
        int frames = Host.decodedFrames.get();
        // startsWith covers literal paths, including those containing "?", which a regex would
        // treat as an operator; matches() lets a caller pass a whole-line pattern.
        Host.await(() -> Host.cameraLog.stream().anyMatch(line -> line.startsWith("PLAY " + path) || line.matches("PLAY " + path))
                && Host.decodedFrames.get() > frames + 20
                && player.findViewById(R.id.loadingIndicator).getVisibility() == View.GONE);
    }

    private static int shownImage(ImageButton button) {
        // The id of the resource the button's drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void onTheLanTheCameraStreamsOverRtsp() throws Exception {
        PlayerActivity player = openCamera(host, 0);
        // On the LAN, camera 101's live path asks for 10 fps at 640x360 and the log shows it
        // carried over TCP.
        awaitPlaying(player, "live/101?fps=10&w=640&h=360 over tcp");
        assertEquals(R.drawable.ic_via_lan, shownImage(player.findViewById(R.id.timeline_com_type_btn)));
    }

    @Test
    public void throughTheCloudTheCameraStreamsOverTheHttpsTunnel() throws Exception {
        // Direct access is set to WAN before the player opens, and commit() writes it at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_directaccess_key), "WAN").commit();
        PlayerActivity player = openCamera(host, 0);
        awaitPlaying(player, "live/101?fps=10&w=640&h=360 over tunnel");
        assertEquals(R.drawable.ic_via_cloud, shownImage(player.findViewById(R.id.timeline_com_type_btn)));
    }

    @Test
    public void muteAndPlayPause() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A non-zero volume lets mute and unmute be told apart.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PlayerActivity player = openCamera(host, 0);
        awaitPlaying(player, "live/101");
        ImageButton mute = player.findViewById(R.id.player_toolbar_mute_btn);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // The player starts with the music stream muted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // After unmuting, the button shows the ic_mute_on_white icon.
        assertEquals(R.drawable.ic_mute_on_white, shownImage(mute));

        ImageButton playPause = player.findViewById(R.id.play_pause_BT);
        // While the camera plays, the button offers pause.
        assertEquals(R.drawable.ic_pause, shownImage(playPause));
        // As on a device, the position updates posted before the tap run before it.
        shadowOf(Looper.getMainLooper()).idle();
        playPause.performClick();
        Host.await(() -> shownImage(playPause) == R.drawable.ic_play);
        // The camera logs the end of the live stream once the player pauses.
        Host.await(() -> Host.cameraLog.contains("END live/101 over tcp"));
        // The camera ends the stream a moment before the player lets it go; a user's next tap comes after both.
        MediaPlayerManager manager = ReflectionHelpers.getField(Host.fragment(player, PlayerFragment.class), "playerManager");
        // Waiting for release keeps the next tap from reaching a player that is still letting go.
        Host.await(() -> !manager.isMediaPlayerCreated());

        // Playing again right away is live again.
        playPause.performClick();
        // Two live plays in all: the first and the one after resuming.
        Host.await(() -> Host.cameraLog.stream().filter(line -> line.startsWith("PLAY live/101")).count() == 2);
        Host.await(() -> shownImage(playPause) == R.drawable.ic_pause);
    }

    @Test
    public void aCameraThatCannotStreamSaysSo() throws Exception {
        // Row 2 is a camera that cannot stream.
        PlayerActivity player = openCamera(host, 2);
        View noStream = player.findViewById(R.id.no_record_available_screen);
        TextView message = player.findViewById(R.id.no_record_available_textview);
        Host.await(() -> noStream.getVisibility() == View.VISIBLE
                && player.getString(R.string.no_live_available).equals(message.getText().toString()));
        // The loading indicator is gone once the message is shown.
        assertEquals(View.GONE, player.findViewById(R.id.loadingIndicator).getVisibility());
    }

    @Test
    public void anEventMarkerPlaysBackAtItsTimeWithItsOverlay() throws Exception {
        PlayerActivity player = openCamera(host, 0);
        awaitPlaying(player, "live/101");
        ViewGroup timeline = player.findViewById(R.id.timeline_RL);
        Host.await(() -> PlaybackTest.children(timeline, TimelineEventMarkerView.class).size() == 1);
        TimelineEventMarkerView marker = PlaybackTest.children(timeline, TimelineEventMarkerView.class).get(0);
        // The marker's date is read before the tap.
        long markerTime = marker.getMarkerDate().getTime();
        // Queued work is run so the tap is not overtaken by posted updates.
        shadowOf(Looper.getMainLooper()).idle();
        marker.performClick();

        // One record play, with the clock within eight seconds of the marker's time.
        Host.await(() -> PlaybackTest.playedRecords() == 1 && Math.abs(PlaybackTest.shownTime(player) - markerTime) < 8000);
        ImageView overlay = player.findViewById(R.id.overlayImageView);
        Host.await(() -> overlay.getVisibility() == View.VISIBLE);
        // The overlay is drawn as a PictureDrawable, not a bitmap.
        assertTrue(overlay.getDrawable() instanceof PictureDrawable);
        // The live stream's stop report does not ask for the record a second time.
        assertEquals(1, Host.serverLog.stream().filter(line -> line.contains("/cameras/permanent-record HTTP")).count());
        // The stand-in's overlay comes 3 s after its marker; it is shown from five seconds before
        // its time to five seconds after it, on a clock that shows whole seconds. This test is here
        // for the default chunk length: each new chunk drops the overlays loaded for the last one.
        assertTrue(Math.abs(PlaybackTest.shownTime(player) - (markerTime + 3000)) < 6000);
    }

    @Test
    public void theCameraListPlaysLivePreviews() throws Exception {
        // The list is checked without opening the player.
        HomeActivity home = host.signedInHome().get();
        RecyclerView list = ((ViewPager) home.findViewById(R.id.homeViewPager)).getChildAt(0).findViewById(R.id.recycler_view);
        Host.await(() -> list.getChildCount() == 4);
        Host.showSurfaces(list);
        // Rows 0, 1 and 3 show a live preview with the baseline circle, and their thumbnails are
        // hidden.
        for (int row : new int[]{0, 1, 3}) {
            View preview = list.getChildAt(row);
            Host.await(() -> preview.findViewById(R.id.smart_media_player).getVisibility() == View.VISIBLE
                    && preview.findViewById(R.id.baseline_circle).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, preview.findViewById(R.id.thumbnail).getVisibility());
        }
        // Row 2, which cannot stream, shows the red circle instead.
        Host.await(() -> list.getChildAt(2).findViewById(R.id.baseline_circle_red).getVisibility() == View.VISIBLE);
        // More than 30 frames decoded shows that the previews are actually playing.
        Host.await(() -> Host.decodedFrames.get() > 30);
    }
}
