/*
 * Drives the people-counter popup menu on the player. Each menu choice records the camera id and a
 * reference time, then does one of three things: hides both displays, builds a webview URL at
 * hourly or daily resolution, or starts a live loop that polls attendance every 10 seconds and
 * shows it as an overlay. crtItemCheckedIdx mirrors the checked menu item by position and also
 * gates the live loop. The deactivate and error methods uncheck that item and fall back to
 * position 0. displayPopupMenu must run before any other method that touches popupMenu, because
 * they dereference it without a null check.
 */
package com.tellelin.android.player.peopleCounter;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.tellelin.android.R;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.OccupancyWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.PeopleCounterWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.RealtimeAttendanceInfoWSListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.util.CameraHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PeopleCounterManager implements
        PopupMenu.OnMenuItemClickListener, RealtimeAttendanceInfoWSListener {
    private static final String TAG = PeopleCounterManager.class.getSimpleName();

    /**
     * Resolutions are sent as resolutionMs: hourly is 1000*60*60 = 3,600,000 ms and daily is
     * 86,400,000 ms. The live refresh waits 10,000 ms between a response and the next request.
     */
    private static final long DAILY_RESOLUTION = 1000 * 60 * 60;// hourly
    // resolution.
    private static final long WEEKLY_RESOLUTION = 1000 * 60 * 60 * 24;// daily
    // resolution.
    private static final long REAL_TIME_DATA_REFRESH = 10000;// milliseconds.

    public static final String PEOPLE_COUNTER_HISTOY_URI = "/vms-api/app/v1/peoplecounter/history";

    private UserManager userManager;
    private PopupMenu popupMenu;
    private PlayerFragment playerFragment;
    /**
     * mCameraId and mRefDate are captured on every menu click. mTimeMs keeps the last chosen
     * resolution and only feeds loadUrl.
     */
    private long mCameraId, mRefDate, mTimeMs;
    private String mPrimaryColor, mSecondaryColor;
    /**
     * Cleared on every menu click and by deactivePeopleCounterLiveMode, and set only after a live
     * response. The timer task checks it before each refresh.
     */
    private boolean isRealTimeRunning = false;
    private Timer refreshTimer;
    /**
     * Menu position of the checked item, as set in onMenuItemClick: 0 disabled, 1 weekly, 2 daily,
     * 3 live. It is used directly as an index into getMenu().getItem, so it relies on that item
     * order in the menu resource.
     */
    private int crtItemCheckedIdx;
    private PeopleCounterWSAsyncTasks peopleCounterWSAsyncTasks;
    private OccupancyWSAsyncTasks occupancyWSAsyncTasks;

    /**
     * Needs an attached fragment, since it reads the activity's application context and the
     * fragment's resources. The menu itself is only built by displayPopupMenu.
     */
    public PeopleCounterManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;

        peopleCounterWSAsyncTasks = new PeopleCounterWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        occupancyWSAsyncTasks = new OccupancyWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        userManager = UserManager.getInstance(playerFragment.getActivity().getApplicationContext());

        configureTintColors();
    }

    /**
     * Turns theme colors into six-digit uppercase hex for the webview URL, e.g. 0xFF3F51B5 masked
     * with 0xFFFFFF gives "3F51B5". When primary and accent are equal, the dark primary is taken
     * as the second color instead.
     */
    private void configureTintColors() {
        int primaryColor = playerFragment.getResources().getColor(R.color.color_primary);
        int primaryDarkColor = playerFragment.getResources().getColor(R.color.color_primary_dark);
        int secondaryColor = playerFragment.getResources().getColor(R.color.color_accent);

        // exclude alpha from ARGB
        if (primaryColor != secondaryColor) {
            mPrimaryColor = String.format("%06X", (0xFFFFFF & primaryColor));
            mSecondaryColor = String.format("%06X", (0xFFFFFF & (secondaryColor)));
        } else {
            mPrimaryColor = String.format("%06X", (0xFFFFFF & primaryColor));
            mSecondaryColor = String.format("%06X", (0xFFFFFF & primaryDarkColor));
        }
    }

    /**
     * Chooses the occupancy service for cameras with occupancy, otherwise the people-counter
     * service. Either one answers through onGetRealTimeDataSuccessfully, which schedules the next
     * call, so this also runs on the refresh Timer's thread.
     */
    private void loadAttendanceData() {
        if (CameraHelper.hasOccupancy(playerFragment.getCamera())) {
            occupancyWSAsyncTasks.getRealTimeData(mCameraId, PeopleCounterManager.this);
        } else {
            peopleCounterWSAsyncTasks.getRealTimeData(mCameraId, PeopleCounterManager.this);
        }
    }

    /**
     * With the flag false, a pending timer task does nothing. A response still in flight is
     * dropped, because the index is no longer 3.
     */
    public void deactivePeopleCounterLiveMode() {
        isRealTimeRunning = false;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);

        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);

        playerFragment.hidePeopleCounterOverlay();
    }

    /**
     * Same menu reset as the live case, but for the webview; isRealTimeRunning is left untouched.
     */
    public void deactivePeopleCounterWebview() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);

        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);

        playerFragment.hidePeopleCounterWebview();
    }

    /**
     * Builds the menu once and reuses it, so the checked item persists between openings and the
     * first anchor view is kept. Dismissing it puts the player activity back into full screen.
     */
    public void displayPopupMenu(View v) {
        if (null == popupMenu) {
            popupMenu = new PopupMenu(playerFragment.getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.people_counter, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(PeopleCounterManager.this);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    playerFragment.getPlayerActivityCallback().modeFullScreen();
                }
            });
        }
        popupMenu.show();
    }

    /**
     * Joins the server root, the fields set in onMenuItemClick and the bearer string as
     * access_token. Occupancy cameras get an extra occupancyColorHex, which reuses the secondary
     * color. For example, weekly on camera 12 yields
     * .../cameraId/12/.../resolutionMs/86400000/refDate/... followed by the token.
     */
    public void loadUrl() {
        String url;
        if (CameraHelper.hasOccupancy(playerFragment.getCamera())) {
            url = String.format(userManager.getCurrentUser().getServer() +
                            "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/occupancyColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s",
                    mCameraId,
                    mPrimaryColor,
                    mSecondaryColor,
                    mSecondaryColor,
                    mTimeMs,
                    mRefDate,
                    userManager.getBearerAuthString());
        } else {
            url = String.format(userManager.getCurrentUser().getServer() +
                            "/vms-webview/peopleCounterApp/index.html#/cameraId/%s/inColorHex/%s/outColorHex/%s/resolutionMs/%s/refDate/%s?access_token=%s",
                    mCameraId,
                    mPrimaryColor,
                    mSecondaryColor,
                    mTimeMs,
                    mRefDate,
                    userManager.getBearerAuthString());
        }
        playerFragment.displayPeopleCounterWebview(url);
    }

    /**
     * Called when the webview reports a failure: resets the menu to the disabled item, shows a
     * short toast and hides the webview.
     */
    public void manageWebappError() {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        // Fall back to the disabled item
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);

        Toast.makeText(playerFragment.getActivity(), R.string.people_counter_err_msg,
                Toast.LENGTH_SHORT).show();

        playerFragment.hidePeopleCounterWebview();
    }

    @Override
    public void onGetRealTimeDataSuccessfully(@NonNull final AttendanceInfo attendanceInfo) {
        // A response that arrives after the fragment is detached, or after another item than live
        // was chosen, is dropped, which also ends the refresh loop. The flag is passed before it
        // is set, so the first overlay call receives false.
        if (playerFragment.isAdded() && crtItemCheckedIdx == 3) {
            playerFragment.displayPeopleCounterOverlay(attendanceInfo, isRealTimeRunning);
            isRealTimeRunning = true;

            // Schedule the next real time data refresh; one is pending at a time, so a late
            // answer does not start a second loop.
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked again when the timer fires, so a menu change during the 10 s wait
                    // ends the loop.
                    if (isRealTimeRunning) {
                        loadAttendanceData();
                    }
                }
            }, REAL_TIME_DATA_REFRESH);
        }
    }

    @Override
    public void onGetRealTimeDataFailure() {
        // Nothing to do on failure.
    }

    /**
     * Every click first halts the live loop and captures the camera and the reference time, which
     * is the timeline position when the player has one and otherwise the current time. It returns
     * true to mark the click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        isRealTimeRunning = false;

        mCameraId = playerFragment.getCamera().getCameraId();
        Date tlDate = playerFragment.getCurrentTimelineTime();
        mRefDate = (tlDate == null) ? new Date().getTime() : tlDate.getTime();

        // Unchecks by the stored index rather than by a saved item, then checks the clicked item.
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        item.setChecked(true);

        switch (item.getItemId()) {
            case R.id.people_counter_disabled:
                crtItemCheckedIdx = 0;

                playerFragment.hidePeopleCounterWebview();
                playerFragment.hidePeopleCounterOverlay();
                break;
            case R.id.people_counter_weekly:
                crtItemCheckedIdx = 1;

                mTimeMs = WEEKLY_RESOLUTION;

                loadUrl();
                break;
            case R.id.people_counter_daily:
                crtItemCheckedIdx = 2;

                mTimeMs = DAILY_RESOLUTION;

                loadUrl();
                break;
            case R.id.people_counter_live:
                crtItemCheckedIdx = 3;

                // Only the first request is made here. Later ones are chained by
                // onGetRealTimeDataSuccessfully, which requires the index 3 set just above.
                loadAttendanceData();
                break;
            default: // Do Nothing.
        }
        return true;
    }
}
