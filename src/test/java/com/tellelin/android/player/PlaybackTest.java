/*
 * Tests the player's timeline and chunked record playback. Its static helpers are shared with the
 * other player tests: children() picks a view's direct children of one type; drag(), pinch() and
 * fingers() build single-finger and two-finger touch streams; touch() lets the main thread run its
 * queued work before each event; shownTime() parses the player's on-screen clock; playedRecords()
 * counts camera 101's record plays in the camera log. Before a drag, the tests wait for a timeline
 * refresh, so the refresh cannot undo the drag while a finger is down.
 */
package com.tellelin.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.home.RecordListFragment;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The timeline and playing back records, chunk after chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The Host is built with three-second chunks, so a record moves from chunk to chunk within the
     * tests' waits.
     */
    @Rule
    public final Host host = new Host().withChunkSeconds(3);

    /**
     * Only direct children are checked, in child order; views nested deeper are not found.
     */
    static <T extends View> List<T> children(ViewGroup parent, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                result.add(type.cast(parent.getChildAt(i)));
            }
        }
        return result;
    }

    /** Waits for the timeline's periodic refresh, which would move it back under a finger. */
    static void afterTimelineRefresh(ViewGroup timeline) {
        // The refresh replaces the timeline's children, so a change in the last child is taken as
        // the sign that a refresh has run.
        View shown = timeline.getChildAt(timeline.getChildCount() - 1);
        Host.await(() -> timeline.getChildAt(timeline.getChildCount() - 1) != shown);
    }

    /** A finger dragging the timeline sideways by dx pixels. */
    public static void drag(View timeline, float dx) {
        // All three events share one down time; they are stamped 0, 100 and 400 ms after it, and
        // each comes after touch() has let 150 ms of main-thread work run.
        long time = SystemClock.uptimeMillis();
        // The finger lands at x = 100 and moves to 100 + dx, so a positive dx drags to the right.
        touch(timeline, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        touch(timeline, MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        touch(timeline, MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    /** A touch event reaches the view in turn with what the main thread already has to do. */
    static void touch(View view, MotionEvent event) {
        // Running 150 ms of queued work first lets tasks the app posted, such as a timeline
        // refresh, run before the event, as they would on a device.
        Host.pass(150);
        view.dispatchTouchEvent(event);
    }

    /** Two fingers spreading on the timeline, from one distance apart to another. */
    static void pinch(View timeline, float from, float to) {
        long time = SystemClock.uptimeMillis();
        // The fingers are centred on the root view's width, with y fixed at 10.
        float centre = timeline.getRootView().getWidth() / 2f;
        // From 100 to 200 about a centre of 540: one finger at 490, the second joining at 590,
        // both moving to 440 and 640, so the distance between them doubles.
        touch(timeline, fingers(time, MotionEvent.ACTION_DOWN, centre - from / 2));
        // The second finger's pointer index is shifted into the action bits, as Android encodes
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        touch(timeline, fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre - from / 2, centre + from / 2));
        touch(timeline, fingers(time, MotionEvent.ACTION_MOVE, centre - to / 2, centre + to / 2));
        touch(timeline, fingers(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                centre - to / 2, centre + to / 2));
        // The last finger lifts alone, so the final event carries one pointer.
        touch(timeline, fingers(time, MotionEvent.ACTION_UP, centre - to / 2));
    }

    public static MotionEvent fingers(long down, int action, float... xs) {
        // Pointer ids run 0 to n-1 in the order of xs, and every pointer is a finger at y = 10.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coordinates[i] = new MotionEvent.PointerCoords();
            coordinates[i].x = xs[i];
            coordinates[i].y = 10;
        }
        // The event time is always 50 ms after the down time; the pointer count is xs.length, with
        // precision 1 and no meta state, buttons, device, edge flags, source or flags.
        return MotionEvent.obtain(down, down + 50, action, xs.length, properties, coordinates, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    public static long shownTime(PlayerActivity player) {
        String text = ((TextView) player.findViewById(R.id.timeline_play_time_TV)).getText().toString();
        try {
            // The clock shows whole seconds and is parsed in the default time zone, so values
            // compared with it are accurate only to about a second.
            return new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").parse(text).getTime();
        } catch (java.text.ParseException e) {
            // A parse failure becomes an assertion error that shows the text on screen.
            throw new AssertionError(text, e);
        }
    }

    public static long playedRecords() {
        // Repeated lines count each time, so a chunk that plays twice counts twice.
        return Host.cameraLog.stream().filter(line -> line.startsWith("PLAY record/101")).count();
    }

    @Test
    public void theTimelineShowsRecordsAndMarkersDraggingItPlaysBackAndGoLiveReturns() throws Exception {
        // Row 0 of the camera list is camera 101.
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        ViewGroup timeline = player.findViewById(R.id.timeline_RL);
        // The timeline shows two record views and one event marker.
        Host.await(() -> children(timeline, TimelineRecordView.class).size() == 2);
        assertEquals(1, children(timeline, TimelineEventMarkerView.class).size());

        // The timeline shows two hours across the screen: half a screen back is an hour ago.
        afterTimelineRefresh(timeline);
        // The target is taken just before the drag, so the drag's own time does not shift it.
        long hourAgo = System.currentTimeMillis() - 3600000;
        // Two hours span the screen, so half a width back is an hour: on a 1080-pixel screen, 540
        // px is 3600 s.
        drag(timeline, timeline.getRootView().getWidth() / 2f);
        // Exactly one record play, within 20 s of an hour ago.
        Host.await(() -> playedRecords() == 1 && Math.abs(shownTime(player) - hourAgo) < 20000);

        // LIVE is tapped once playback has moved on to the next chunk.
        Host.await(() -> playedRecords() >= 2);
        // The live plays so far are counted first, so the wait below needs exactly one new one.
        long lives = Host.cameraLog.stream().filter(line -> line.startsWith("PLAY live/101")).count();
        ToggleButton goLive = player.findViewById(R.id.go_live_BT);
        // While a record plays, the LIVE button is unchecked.
        assertFalse(goLive.isChecked());
        goLive.performClick();
        Host.await(() -> Host.cameraLog.stream().filter(line -> line.startsWith("PLAY live/101")).count() == lives + 1);
        assertTrue(goLive.isChecked());
    }

    private PlayerActivity openRecord() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        ((ViewPager) home.get().findViewById(R.id.homeViewPager)).setCurrentItem(1);
        ListView list = Host.fragment(home.get(), RecordListFragment.class).getListView();
        // The list has four records; the first is tapped.
        Host.await(() -> list.getCount() == 4);
        list.performItemClick(null, 0, 0);
        Intent intent = Host.nextStartedActivity();
        // The home screen is torn down before the player is created from the intent it started.
        home.pause().stop().destroy();
        PlayerActivity player = Host.<PlayerActivity>launch(intent).get();
        Host.showSurfaces(player.getWindow().getDecorView());
        return player;
    }

    @Test
    public void aRecordFromTheListPlaysItsChunksOneAfterTheOther() throws Exception {
        openRecord();
        // distinct() counts different record lines, so three different lines show playback moving
        // through at least three chunks.
        Host.await(() -> Host.cameraLog.stream().filter(line -> line.startsWith("PLAY record/101")).distinct().count() >= 3);
    }

    @Test
    public void inAZoomedRecordDraggingPlaysTheTimeUnderTheCursor() throws Exception {
        PlayerActivity player = openRecord();
        Host.await(() -> playedRecords() == 1);
        ViewGroup timeline = player.findViewById(R.id.timeline_RL);
        // The five-minute record spans the screen; spread twice as wide, the screen shows 150 s.
        pinch(timeline, 100, 200);
        long before = shownTime(player);
        // Dragging left by a quarter of the width moves forward by a quarter of the 150 s on
        // screen.
        drag(timeline, -timeline.getRootView().getWidth() / 4f);
        // 150000 / 4 is 37500 ms in integer arithmetic.
        long seeked = before + 150000 / 4;
        // Six seconds allow for the clock's whole seconds and for play continuing during the drag.
        Host.await(() -> Math.abs(shownTime(player) - seeked) < 6000);
    }

    @Test
    public void whereNothingWasRecordedTheTimelineSaysSo() throws Exception {
        PlayerActivity player = PlayerTest.openCamera(host, 0);
        PlayerTest.awaitPlaying(player, "live/101");
        ViewGroup timeline = player.findViewById(R.id.timeline_RL);
        Host.await(() -> children(timeline, TimelineRecordView.class).size() == 2);
        // Three hours ago, before the permanent recording of the last two hours.
        afterTimelineRefresh(timeline);
        // One and a half widths back is three hours, before the two recorded hours the timeline
        // shows.
        drag(timeline, timeline.getRootView().getWidth() * 1.5f);
        View noStream = player.findViewById(R.id.no_record_available_screen);
        Host.await(() -> noStream.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.no_lan_record_stream_available),
                ((TextView) player.findViewById(R.id.no_record_available_textview)).getText().toString());
        // No record was asked for where nothing was recorded.
        assertEquals(0, playedRecords());
    }

    @Test
    public void aNetworkErrorWhileRefreshingTheTokenFailsTheChunksWithoutLoggingOut() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        UserManager users = UserManager.getInstance(home.get());
        // The server is stopped just before the client refreshes its token, so the refresh fails
        // with a network error rather than a refusal.
        host.stopServerBeforeATokenRefresh();
        AtomicBoolean failed = new AtomicBoolean();
        // Camera 101 with an empty list, through the default communication type.
        new RecordWSAsyncTasks(home.get()).getPlayBackRecordChunks(101, Collections.emptyList(), Csts.CommunicationType.BEST,
                new GetRecordChunksListener() {
                    @Override
                    public void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl) { }
                    @Override
                    public void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks) { }
                    @Override
                    public void onRecordChunksUrlRetrievedFailure() { }
                    @Override
                    public void onRecordChunksRetrievedFailure() {
                        failed.set(true);
                    }
                });
        Host.await(failed::get);
        // A network error during the token refresh fails the request but leaves the user signed
        // in.
        assertTrue(users.isCurrentUserValid());
    }
}
