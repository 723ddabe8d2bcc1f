/*
 * Hosts a PlayerFragment and starts it from the launching intent. That intent names a media type
 * and carries either a camera object, a camera id, a record object, or a camera id with an event
 * time. The activity puts the window into full screen on every resume, releases the player when
 * the user goes back or the window detaches, and forwards size and orientation changes to the
 * fragment. As PlayerFragmentListener it also shows alerts and sets a result code when the
 * fragment reports memory release.
 */
package com.tellelin.android.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.ui.OkAlert;

public class PlayerActivity extends AppCompatActivity implements PlayerFragmentListener {

    public static final String BUNDLE_TAG_CAMERA = "BUNDLE_TAG_CAMERADTO";
    public static final String BUNDLE_TAG_RECORDDTO = "BUNDLE_TAG_RECORDDTO";
    public static final String BUNDLE_TAG_EVENTDTO = "BUNDLE_TAG_EVENTDTO";
    public static final String BUNDLE_TAG_MEDIATYPE = "BUNDLE_TAG_MEDIATYPE";
    public static final String BUNDLE_TAG_CAMERA_ID = "BUNDLE_TAG_CAMERA_ID";
    private static final String TAGS_LOG = "PlayerActivity";
    //State to save the eventDate
    private long eventDateMillis = -1;

    @Override
    public void modeFullScreen() {
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAGS_LOG, "Change UI FLAG to fullscreen immersive mode");
            // Hides the status bar and lays content out behind it; with the sticky immersive flag
            // a swipe reveals the bar only briefly.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            //Portrait
            Log.d(TAGS_LOG, "Change UI FLAG to default");
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Releases the player before finishing, so playback stops even though super.onBackPressed
        // is not called.
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        if (playerFragment != null)
            playerFragment.releasePlayer();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAGS_LOG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // Runs only for configuration changes the activity handles itself; the fragment's texture
        // view is resized first, then the fragment is given the new orientation.
        playerFragment.resizeTextureView();
        playerFragment.setOrientation(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAGS_LOG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        View loadingView = findViewById(R.id.playeractivity_loadingIndicator);
        //extract data from bundle
        Intent i = getIntent();

        // The literal key matches VPMessagingService.EVENT_DATE_MS; when it is absent,
        // eventDateMillis stays -1, which blocks the EVENT branch below.
        if (i.getExtras().containsKey("eventDateMillis"))
            eventDateMillis = i.getExtras().getLong("eventDateMillis");


        // A missing media type ends the activity; an unknown type, or one whose required extras
        // are missing, leaves the loading indicator visible and the player uninitialised.
        Csts.MediaType mMediaType = (Csts.MediaType) i.getSerializableExtra(BUNDLE_TAG_MEDIATYPE);
        if (mMediaType != null) {

            PlayerFragment pf = (PlayerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.playerFragment);

            if (mMediaType.equals(Csts.MediaType.CAMERA)) {
                CameraTO cameraDto = (CameraTO) i.getSerializableExtra(BUNDLE_TAG_CAMERA);
                long cameraId = i.getLongExtra(BUNDLE_TAG_CAMERA_ID, -1);
                //Use the CameraTO object if given, else the cameraId
                if (cameraDto != null) {
                    pf.initializePlayer(cameraDto);
                    loadingView.setVisibility(View.GONE);
                } else if (cameraId != -1) {
                    pf.initializePlayer(cameraId);
                    loadingView.setVisibility(View.GONE);
                }
            } else if (mMediaType.equals(Csts.MediaType.RECORD)) {
                RecordTO recordDto = (RecordTO) i.getSerializableExtra(BUNDLE_TAG_RECORDDTO);
                if (recordDto != null) {
                    pf.initializePlayer(recordDto);
                    loadingView.setVisibility(View.GONE);
                }
            } else if (mMediaType.equals(Csts.MediaType.EVENT)) {
                long cameraId = i.getLongExtra(BUNDLE_TAG_CAMERA_ID, -1);
                // Needs both a camera id and a non-negative event time; for example, camera 7 with
                // time 0 still starts the event player at time 0.
                if (cameraId != -1 && eventDateMillis >= 0) {
                    pf.initializePlayer(cameraId, eventDateMillis);
                    loadingView.setVisibility(View.GONE);
                }
            }

        } else {
            Log.e(TAGS_LOG, "finish playerActivity because mediaType or user was null!");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAGS_LOG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAGS_LOG, "onDetachedFromWindow");
        PlayerFragment playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // Releasing here as well covers the window going away without a back press.
        if (playerFragment != null)
            playerFragment.releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMemoryReleased() {
        Log.d(TAGS_LOG, "onMemoryReleased");
        // Result code 2 is returned to whichever activity started this one for a result.
        setResult(2);
    }

    @Override
    protected void onPause() {
        Log.d(TAGS_LOG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAGS_LOG, "onResume");
        super.onResume();
        // Applied on each resume so the activity re-enters full screen every time it returns to
        // the foreground.
        modeFullScreen();
    }

    @Override
    protected void onStop() {
        Log.d(TAGS_LOG, "onStop");
        super.onStop();
    }

    @Override
    public void showOkAlert(int stringId) {
        new OkAlert(PlayerActivity.this, stringId, false);
    }
}
