/*
 * Three PTZ gestures: centring on a tapped point, a pan and tilt speed pair, and a zoom speed,
 * each passed the Context.
 */
package com.tellelin.android.ptz;

import android.content.Context;

/**
 * PTZ commands recognized by PTZGestureDetector.
 */
public interface OnPTZGestureListener {
    void onPTZCenter(Context context, int tapPointX, int tapPointY);

    void onPTZPanTiltMove(Context context, int panSpeed, int tiltSpeed);

    void onPTZZoomMove(Context context, int zoomSpeed);
}
