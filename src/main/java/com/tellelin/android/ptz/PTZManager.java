/*
 * Keeps one shared instance that connects a PTZGestureDetector to a video TextureView. It turns
 * the detector's center, pan/tilt and zoom callbacks into CameraWSAsyncTasks calls for the current
 * camera, and it logs any command that fails. addPTZGestureDetector must run before any callback
 * or removePTZGestureDetector, since it sets the view and camera they use. setVideoWidth and
 * setVideoHeight must be called before a double tap, or both centered coordinates come out as 0. A
 * shared preference controls whether the gesture showcase opens when a detector is attached.
 */
package com.tellelin.android.ptz;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;

/**
 * Handle all actions related to PTZ gesture action.
 */
public class PTZManager implements OnPTZGestureListener, PTZServiceListener {
    private final static String TAG_LOGS = PTZManager.class.getSimpleName();
    private PTZGestureDetector ptzGestureDetector;
    private TextureView textureView;
    private static PTZManager instance;
    private UserManager userManager;
    private CameraTO crtCamera;
    private int videoWidth;
    private int videoHeight;


    private PTZManager() {
    }

    /**
     * Only the first call uses its context, to get the UserManager; later calls return the same
     * instance and ignore the argument.
     */
    public static PTZManager getInstance(Context context) {
        if (instance == null) {
            instance = new PTZManager();
            instance.userManager = UserManager.getInstance(context);
        }
        return instance;
    }

    public void addPTZGestureDetector(Context context, TextureView textureView, CameraTO camera) {
        this.textureView = textureView;
        this.crtCamera = camera;

        // The manager passes itself as the listener, so every gesture the detector recognizes
        // comes back to the methods below.
        ptzGestureDetector = new PTZGestureDetector(context.getApplicationContext(), this, textureView);
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ptzGestureDetector.onTouchEvent(motionEvent);
                // Returns true whatever the detector reports, so the view consumes the down event
                // and Android keeps sending it the rest of each touch sequence.
                return true;
            }
        });

        //draw the showcase explaining how to use it
        if (isDisplayShowcaseEnabled(context)) {
            Intent intent = new Intent(context, PTZGestureShowcaseActivity.class);
            context.startActivity(intent);
        }
    }

    public boolean isDisplayShowcaseEnabled(Context context) {
        // Live-viewer-only users get the showcase every time, whatever the stored preference says.
        if(userManager.isUserLiveViewerOnly()){
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, Csts.PTZ_SHOWCASE_ENABLED_DEFAULT);
    }

    @Override
    public void onPTZCenter(Context context, int tapPointX, int tapPointY) {
        // Maps the tap from view to video pixels: a 1000-wide view tapped at 250 gives a factor of
        // 4, so a 1920-wide video gets x = 480. A tap at 0 makes the float factor infinite, and
        // the coordinate becomes 0.
        float widthSizeFactor = (float) textureView.getWidth() / (float) tapPointX;
        float heightSizeFactor = (float) textureView.getHeight() / (float) tapPointY;

        int correctXCoordinate = (int) ((float) videoWidth / widthSizeFactor);
        int correctYCoordinate = (int) ((float) videoHeight / heightSizeFactor);

        new CameraWSAsyncTasks(context).panTiltMoveCenter(crtCamera.getCameraId(), correctXCoordinate, correctYCoordinate, videoWidth, videoHeight, this);
    }

    public void removePTZGestureDetector() {
        textureView.setOnTouchListener(null);
        ptzGestureDetector = null;
    }

    /**
     * Writes the default value back, so the showcase appears again if that default is enabled.
     */
    public void restoreDefaultSettings(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, Csts.PTZ_SHOWCASE_ENABLED_DEFAULT).apply();
    }

    public void setDisplayShowcaseEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, enabled).apply();
    }

    @Override
    public void onPTZCommandExecuted(boolean success) {
        if (!success) {
            Log.e(TAG_LOGS, "onPTZCommandExecuted failed");
        }
    }

    @Override
    public void onPTZPanTiltMove(Context context, int panSpeed, int tiltSpeed) {
        new CameraWSAsyncTasks(context).continuousPanTiltMove(crtCamera.getCameraId(), panSpeed, tiltSpeed, this);
    }

    @Override
    public void onPTZZoomMove(Context context, int zoomSpeed) {
        new CameraWSAsyncTasks(context).panTiltMoveZoom(crtCamera.getCameraId(), zoomSpeed, this);
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }
}
