/*
 * Checks how PTZGestureDetector turns touches on a 400 by 200 px view into pan, tilt and zoom
 * callbacks. The test feeds one drag with one finger, then a pinch with two fingers. It checks the
 * callbacks against one expected list, so both the order and the values of the commands are
 * tested.
 */
package com.tellelin.android.ptz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.tellelin.android.player.PlaybackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How gestures on the video become PTZ commands and speeds.
 */
@RunWith(RobolectricTestRunner.class)
public class PTZGestureDetectorTest {

    @Test
    public void speedsGrowWithTheGestureAreCappedAndChangeOnlyBeyondATolerance() {
        // Each callback adds one line of text here, in the order it fires, so the single assertion
        // at the end covers every command.
        List<String> commands = new ArrayList<>();
        View video = new View(RuntimeEnvironment.getApplication());
        // Gives the view its 400 by 200 px size. Speeds are measured against these sides and
        // against the diagonal, so an unlaid view would have zero sizes.
        video.layout(0, 0, 400, 200);
        // Records a tap as "center x y". The expected list has no such entry, so none of the
        // gestures below may be taken as a tap.
        PTZGestureDetector detector = new PTZGestureDetector(RuntimeEnvironment.getApplication(), new OnPTZGestureListener() {
            @Override
            public void onPTZCenter(Context context, int tapPointX, int tapPointY) {
                commands.add("center " + tapPointX + " " + tapPointY);
            }

            @Override
            public void onPTZPanTiltMove(Context context, int panSpeed, int tiltSpeed) {
                commands.add("pan " + panSpeed + " " + tiltSpeed);
            }

            @Override
            public void onPTZZoomMove(Context context, int zoomSpeed) {
                commands.add("zoom " + zoomSpeed);
            }
        }, video);

        // One finger: 20 px of the 200 px side is speed 5, within the tolerance of 10; 60 px is 15;
        // far beyond the view is the top speed of 50.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A 20 px move yields no entry. The first expected command comes from the next move.
        detector.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 120, 120, 0));
        // A 60 px move becomes 60 / 200 * 50 = 15. It is reported as "pan -15 15", so moving right
        // gives a negative pan and moving down gives a positive tilt.
        detector.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 160, 160, 0));
        // This move is 1000 px from the start, far beyond the view, so both speeds are held at 50.
        detector.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 1100, 1100, 0));
        // Lifting the finger stops the motion, which is reported as "pan 0 0".
        detector.onTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 1100, 1100, 0));

        // Two fingers closing from 300 to 100 px apart zoom out by 200 of the 447 px diagonal.
        detector.onTouchEvent(PlaybackTest.fingers(1000, MotionEvent.ACTION_DOWN, 50));
        // The second finger goes down at pointer index 1, which makes this a two-finger gesture.
        detector.onTouchEvent(PlaybackTest.fingers(1000, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 350));
        detector.onTouchEvent(PlaybackTest.fingers(1000, MotionEvent.ACTION_MOVE, 50, 350));
        // The fingers are now 100 px apart. The 200 px closing is 200 / 447.2 ≈ 0.447 of the
        // diagonal, and the expected -44 is that fraction as a whole percentage with the remainder
        // dropped.
        detector.onTouchEvent(PlaybackTest.fingers(1000, MotionEvent.ACTION_MOVE, 150, 250));
        // Lifting the last finger ends the zoom, which is reported as "zoom 0".
        detector.onTouchEvent(PlaybackTest.fingers(1000, MotionEvent.ACTION_UP, 150));

        assertEquals(Arrays.asList("pan -15 15", "pan -50 50", "pan 0 0", "zoom -44", "zoom 0"), commands);
    }
}
