package com.tellelin.android.ptz;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Responsible with the gesture detection on the video frame view.
 */
public class PTZGestureDetector {

    //the maximum allowed speed for moving operations
    private static final int MAXIMAL_MOVE_SPEED = 50;

    //the threshold that the move speed is allowed to jump more than the previous one
    private static final int MOVE_SPEED_CHANGE_TOLERANCE = 10;

    //the maximum allowed speed for zoom operations
    private static final int MAXIMAL_ZOOM_SPEED = 100;

    //the threshold that the zoom speed is allowed to jump more than the previous one
    private static final int ZOOM_SPEED_CHANGE_TOLERANCE = 5;

    //member for moving operations
    private float initialX;
    private float initialY;
    //hold the value for the last intensity - used for X axis
    private float lastPositiveX;
    //hold the value for the last intensity - used for Y axis
    private float lastPositiveY;

    //member for zoom operations
    private float initialDiagonal;
    //hold the value for the last intensity
    private float lastPositiveZoomSpeed;

    //flag that marks if a zoom operation was executed during the current touch
    private boolean wasZoomed;
    private OnPTZGestureListener listener;
    private GestureDetector gestureDetector;
    private View view;
    private Context context;


    public PTZGestureDetector(Context context, OnPTZGestureListener listener, View view) {
        this.listener = listener;
        this.view = view;
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Tracks one finger. Speed is measured from the anchor point, which stays fixed while commands
     * are sent, so dragging further from the press point raises the speed.
     */
    private boolean moveTracker(MotionEvent event) {
        //if just before the last event was zoom operation the keep the zoom speed to zero and move on
        if (lastPositiveZoomSpeed != 0.0f) {
            // Switching from pinch to one finger: forget the diagonal and send a zero zoom so
            // zooming stops before panning starts.
            initialDiagonal = 0.0f;
            ptzZoomMoveWithTolerance(0);
        }

        float currX = event.getX();
        float currY = event.getY();

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //in case of finger pressed just signal the finger position
                initialX = currX;
                initialY = currY;
                break;
            case MotionEvent.ACTION_MOVE:
                //check if a start position of the finger is known
                if ((initialX != 0.0f) && (initialY != 0.0f)) {
                    // Zero in initialX or initialY means no start point is known, so a touch at
                    // exactly 0 on either axis counts as unknown.
                    float diffX = initialX - currX;
                    float diffY = initialY - currY;
                    //if on X and Y axis the difference is different from 0 and the current events does not originate from a zoom event then allow the move PTZ and signal it
                    if ((diffX != 0) && (diffY != 0) && (!wasZoomed)) {
                        //on X axis move the camera in the reversed direction
                        float panSpeed = -1 * verifyMaximumMoveSpeed(MAXIMAL_MOVE_SPEED * diffX / getSmallerSideValue());
                        //on Y axis move the camera in normal direction
                        float tiltSpeed = verifyMaximumMoveSpeed(MAXIMAL_MOVE_SPEED * diffY / getSmallerSideValue());

                        // Example: shorter side 1080 px and a 108 px drag left give diffX 108,
                        // speed 50*108/1080 = 5, and panSpeed -5. A drag of the full side or more
                        // is held at 50.
                        ptzPanTiltMoveWithTolerance(panSpeed, tiltSpeed);
                        // Returning here leaves initialX/Y unchanged, so the next event is again
                        // measured from the same anchor.
                        return true;
                    }
                }
                //signal the finger position
                initialX = currX;
                initialY = currY;
                break;
        }
        return false;
    }

    /**
     * Send continuous pan tilt movement command with a tolerance threshold on the pan and tilt speeds.
     *
     * @param panSpeed  pan speed
     * @param tiltSpeed tilt speed
     */
    private void ptzPanTiltMoveWithTolerance(float panSpeed, float tiltSpeed) {
        // Commands are rate-limited. One is sent only when a speed magnitude moves more than 10
        // from the last sent value: last 5, new 14 is dropped, new 16 is sent.
        float absPanSpeed = Math.abs(panSpeed);
        float absTiltSpeed = Math.abs(tiltSpeed);
        // A stop is sent only if a non-zero speed was last sent. The listener gets the negated
        // speeds truncated to int, so 4.9 is sent as 4.
        if ((absPanSpeed == 0) && (absTiltSpeed == 0) && (lastPositiveX != 0 || lastPositiveY != 0)) {
            //send pan tilt move with zero as X and Y axis speed
            listener.onPTZPanTiltMove(context, (int) -panSpeed, (int) -tiltSpeed);
            lastPositiveX = absPanSpeed;
            lastPositiveY = absTiltSpeed;
        } else if (Math.abs(absPanSpeed - lastPositiveX) > MOVE_SPEED_CHANGE_TOLERANCE ||
                Math.abs(absTiltSpeed - lastPositiveY) > MOVE_SPEED_CHANGE_TOLERANCE) {
            //send pan tilt move with the calculated x and y
            listener.onPTZPanTiltMove(context, (int) -panSpeed, (int) -tiltSpeed);
            lastPositiveX = absPanSpeed;
            lastPositiveY = absTiltSpeed;
        }
    }

    /**
     * Send zoom movement command with a tolerance threshold on the zoom speed.
     *
     * @param zoomSpeed zoom speed
     */
    private void ptzZoomMoveWithTolerance(float zoomSpeed) {
        // Same rule as pan/tilt with a tolerance of 5. Zero is sent once when zooming stops after
        // a non-zero speed.
        float absZoomSpeed = Math.abs(zoomSpeed);
        if (absZoomSpeed == 0 && lastPositiveZoomSpeed != 0) {
            //send zoom operation with zero speed
            listener.onPTZZoomMove(context, (int) zoomSpeed);
            lastPositiveZoomSpeed = absZoomSpeed;
        } else if (Math.abs(absZoomSpeed - lastPositiveZoomSpeed) > ZOOM_SPEED_CHANGE_TOLERANCE) {
            //send zoom operation with calculated speed
            listener.onPTZZoomMove(context, (int) zoomSpeed);
            lastPositiveZoomSpeed = absZoomSpeed;
        }
    }

    /**
     * Get smaller value of view's height or view's width
     *
     * @return smaller dimension
     */
    private float getSmallerSideValue() {
        float heightValue = view.getHeight();
        float widthValue = view.getWidth();

        // Dividing by the shorter side makes a drag across it equal to the full speed of 50 in
        // either orientation.
        return heightValue > widthValue ? widthValue : heightValue;
    }

    /**
     * If the diff is greater than a predefined threshold (maximum move speed) then return this maximum value on positive or negative axis.
     *
     * @param diff the current speed for a movement
     * @return the speed between predefined min and max
     */
    private float verifyMaximumMoveSpeed(float diff) {
        // Clamps to [-50, 50]; values inside the range pass unchanged.
        if (diff > 0) {
            if (diff > MAXIMAL_MOVE_SPEED) {
                return MAXIMAL_MOVE_SPEED;
            }
        } else {
            if (diff < -MAXIMAL_MOVE_SPEED) {
                return -MAXIMAL_MOVE_SPEED;
            }
        }
        return diff;
    }

    /**
     * Calculate the zoom velocity based on the diagonal length. It will return a positive value in case of a zoom in or negative value in case of zoom out.
     *
     * The value is scaled by MAXIMAL_ZOOM_SPEED relative to the maximum diagonal of the view.
     *
     * @param newDiagonal the current diagonal between the two fingers
     * @return 0 if no initial diagonal was stored yet, otherwise the calculated zoom speed
     *
     */
    private float calculateZoomSpeed(float newDiagonal) {
        // Zero in initialDiagonal means no reference yet, so the first call stores it and returns
        // 0. The reference stays fixed for the whole pinch, so speed follows total spread, not
        // per-event change.
        float zoomSpeed = 0.0f;
        //no zoom was performed before
        if (initialDiagonal == 0.0f) {
            initialDiagonal = newDiagonal;
        } else {
            float diff = initialDiagonal - newDiagonal;
            if (diff > 0.0f) {
                // Example: view 1080x1920 has a diagonal of about 2203. Fingers spreading from 300
                // to 520 px give 220*100/2203, about 10, zoom in.
                zoomSpeed = -1 * Math.abs(diff) * MAXIMAL_ZOOM_SPEED / getMaximumDiagonalLength(); // zoom out
            } else if (diff < 0.0f) {
                zoomSpeed = Math.abs(diff) * MAXIMAL_ZOOM_SPEED / getMaximumDiagonalLength(); // zoom in
            }
        }
        return zoomSpeed;
    }

    private float getDiagonalLength(float diffX, float diffY) {
        return (float) Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
    }

    /**
     * Compute the maximum diagonal that the user can reach based on the view size (height and width).
     *
     * @return the maximum view length
     */
    private float getMaximumDiagonalLength() {
        // The full view diagonal is the scale, so a spread from touching fingers to
        // corner-to-corner maps to 100.
        float heightValue = view.getHeight();
        float widthValue = view.getWidth();
        return (float) Math.sqrt(Math.pow(heightValue, 2) + Math.pow(widthValue, 2));
    }

    /**
     * The caller guarantees at least two pointers, which getX(1) and getY(1) need.
     */
    private boolean zoomTracker(MotionEvent event) {
        // Switching from pan to pinch: clear the anchor and send a pan stop first.
        if (lastPositiveY != 0.0f || lastPositiveX != 0.0f) {
            initialX = 0.0f;
            initialY = 0.0f;
            ptzPanTiltMoveWithTolerance(0,0);
        }
        float firstTouchX = event.getX(0);
        float firstTouchY = event.getY(0);

        float secondTouchX = event.getX(1);
        float secondTouchY = event.getY(1);

        float diffX = Math.abs(firstTouchX - secondTouchX);
        float diffY = Math.abs(firstTouchY - secondTouchY);
        boolean isZooming = false;
        int action = event.getAction();
        // getAction() is not masked, so only a plain ACTION_MOVE computes zoom; pointer down and
        // up events return false.
        if (action == MotionEvent.ACTION_MOVE) {
            float newDiagonal = getDiagonalLength(diffX, diffY);
            float zoomSpeed = calculateZoomSpeed(newDiagonal);

            //send zoom signal
            ptzZoomMoveWithTolerance(zoomSpeed);
            isZooming = true;
        }
        return isZooming;
    }

    /**
     * Entry point for every touch event on the view. The gesture detector sees events first; only
     * events it leaves unhandled reach the trackers.
     */
    public boolean onTouchEvent(MotionEvent event) {

        boolean isEventProcessed = gestureDetector.onTouchEvent(event);
        if (!isEventProcessed) {
            // ACTION_UP means the last finger lifted; ACTION_POINTER_UP carries a pointer index
            // and goes to the trackers.
            if (event.getAction() != (MotionEvent.ACTION_UP)) {
                int numberOfPointers = event.getPointerCount();

                if (numberOfPointers > 1) {
                    //zoom events detected
                    isEventProcessed = zoomTracker(event);
                    // Set on any multi-pointer event and cleared only on ACTION_UP, so after a
                    // pinch the remaining finger cannot pan until all fingers lift.
                    wasZoomed = true;
                } else {
                    //this is a single finger movement
                    isEventProcessed = moveTracker(event);
                }
            } else {
                //stop all tracks
                wasZoomed = false;
                //stop ptz pan tilt tracking
                initialX = 0.0f;
                initialY = 0.0f;
                //stop ptz zoom tracking
                initialDiagonal = 0.0f;

                // Each stop is sent only if a non-zero speed was last sent, so a plain tap sends
                // nothing.
                ptzPanTiltMoveWithTolerance(0, 0);
                ptzZoomMoveWithTolerance(0);
                isEventProcessed = true;
            }
        }
        return isEventProcessed;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            //signal the PTZ center at the tapped position
            listener.onPTZCenter(context, (int) event.getX(), (int) event.getY());
            // Returning true makes onTouchEvent skip the trackers for this event.
            return true;
        }

    }
}
