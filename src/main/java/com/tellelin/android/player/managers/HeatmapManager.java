/*
 * Lets the user pick a heatmap period for one camera and shows the matching image over the player.
 * loadHeatmapIntervals asks the server for the periods; on success they are kept and the fragment
 * shows the heatmap icon, after which displayPopupMenu builds its menu from them. Choosing a
 * period, or calling reloadHeatmapOverlay, requests an image covering that period up to the
 * timeline time, and Volley returns it through onResponse or onErrorResponse. The menu must exist
 * before deactivateHeatmap, onErrorResponse or onMenuItemClick run, and crtItemCheckedIdx links a
 * menu position to an interval index.
 */
package com.tellelin.android.player.managers;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tellelin.android.R;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.asynctasks.HeatmapWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;
import com.tellelin.android.player.PlayerFragment;

import java.util.Date;

/**
 * Responsable with init the heatmap for the current selected camera, the heatmapIntervals, display the poppupwindow and notifying the player fragment that the heatmap was changed and which is the current chosen time interval.
 */
public class HeatmapManager implements PopupMenu.OnMenuItemClickListener, GetHeatmapIntervalsWSListener, Response.Listener<Bitmap>, Response.ErrorListener {

    private static final String TAG = "HeatmapManager";


    private HeatmapIntervalsTO crtIntervals; //The intervals loaded for the current camera
    private PlayerFragment playerFragment;
    private HeatmapWSAsyncTasks heatmapWSAsyncTasks;
    private PopupMenu popupMenu; //The poppup menu
    /**
     * 0 means the disabled entry. A value i of 1 or more is used as the menu position in getItem
     * and, as i−1, as the index into the interval list.
     */
    private int crtItemCheckedIdx; //The index of the checked item
    private RestClientManager restClientManager;
    private long crtCameraId;

    public HeatmapManager(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;
        this.heatmapWSAsyncTasks = new HeatmapWSAsyncTasks(playerFragment.getActivity().getApplicationContext());
        this.restClientManager = RestClientManager.getInstance(playerFragment.getActivity().getApplicationContext());
    }

    /**
     * This method will deactivate the heatmap option from the pow-up menu
     */
    public void deactivateHeatmap() {
        // Moves the check mark to position 0, the disabled entry, and then hides the overlay.
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        crtItemCheckedIdx = 0;
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(true);
        playerFragment.hideHeatmap();
    }

    /**
     * Displays the poppup menu
     */
    public void displayPopupMenu(View v) {
        // The menu is built on the first call only, so intervals loaded afterwards do not change
        // its items.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(playerFragment.getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.heatmap, popupMenu.getMenu());

            //process and dynamically add the list of items
            int itemId = 1;
            if (crtIntervals.getIntervalsInSeconds().size() > 0) {
                String label = "";

                for (Long secondsForItem : crtIntervals.getIntervalsInSeconds()) {
                    // Seconds are cut to whole hours: 3600 gives the singular hour label, 7200
                    // gives 2 hours, 86400 gives the singular day label and 172800 gives 2 days.
                    // 5400 counts as 1 hour.
                    long hours = secondsForItem / 60 / 60;

                    if (hours < 24) {
                        if (hours == 1) {
                            label = playerFragment.getString(R.string.heatmap_interval_hour);
                        } else {
                            label = String.format(playerFragment.getString(R.string.heatmap_interval_hours), hours);
                        }
                    } else {
                        if (hours == 24) {
                            label = playerFragment.getString(R.string.heatmap_interval_day);
                        } else {
                            label = String.format(playerFragment.getString(R.string.heatmap_interval_days), hours / 24);
                        }
                    }
                    // Added items get ids 1, 2, … in interval order, which matches the i−1
                    // indexing in loadHeatmapOverlay.
                    popupMenu.getMenu().add(0, itemId++, 0, label).setCheckable(true);
                }
            }

            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    // Closing the menu returns the player to full-screen mode, whether or not an
                    // item was chosen.
                    playerFragment.getPlayerActivityCallback().modeFullScreen();
                }
            });
        }
        popupMenu.show();
    }

    /**
     * Loads the intervals when heatmap was processed for the provided camera. It should be called before displayPopupMenu
     *
     * @param crtCameraId The id of the camera for which we load the heatmap intervals.
     */
    public void loadHeatmapIntervals(long crtCameraId) {
        Log.d(TAG, "loadHeatmapIntervals for cameraId " + crtCameraId);
        this.crtCameraId = crtCameraId;

        // Runs asynchronously. A failure leaves every field unchanged.
        heatmapWSAsyncTasks.getIntervals(crtCameraId, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "Heatmap overlay couldn't be loaded");

        // A failed image load puts the check mark back on the disabled entry, hides the overlay
        // and tells the user.
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        popupMenu.getMenu().getItem(0).setChecked(true);
        crtItemCheckedIdx = 0;
        playerFragment.hideHeatmap();
        Toast.makeText(playerFragment.getActivity(), R.string.heatmap_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetHeatmapIntervalsSuccesfully(@NonNull HeatmapIntervalsTO crtIntervals) {
        this.crtIntervals = crtIntervals;
        // The icon is shown only once the intervals that displayPopupMenu reads are stored.
        playerFragment.displayHeatmapIcon();
    }

    @Override
    public void onGetHeatmapIntervalsFailure() {

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        popupMenu.getMenu().getItem(crtItemCheckedIdx).setChecked(false);
        // The previous position is unchecked before the new id replaces it.
        crtItemCheckedIdx = menuItem.getItemId();
        menuItem.setChecked(true);
        // For the disabled entry the index is set to 0 instead of its resource id.
        if (menuItem.getItemId() == R.id.heatmap_item_disabled) {
            crtItemCheckedIdx = 0;
            playerFragment.hideHeatmap();
            return true;
        }
        // Without a timeline time the heatmap ends now, as on a reload
        reloadHeatmapOverlay();
        return true;
    }

    /**
     * Reloads heatmap overlay. It should be called when timeline date is changed
     */
    public void reloadHeatmapOverlay() {
        Date date = playerFragment.getCurrentTimelineTime();
        if (date == null) {
            date = new Date();
        }
        loadHeatmapOverlay(date);
    }

    private void loadHeatmapOverlay(Date date) {
        Log.d(TAG, "loadHeatmapOverlay for cameraId " + crtCameraId);
        // Index 0 has no interval, so the heatmap is switched off instead of loaded.
        if (crtItemCheckedIdx < 1) {
            Log.e(TAG, "No period found to display heatmap");
            deactivateHeatmap();
        } else {
            // With the timeline at T ms and index 2, list entry 1 is used. For 86400 s the range
            // runs from T−86,400,000 to T.
            long beginDate = date.getTime() - crtIntervals.getIntervalsInSeconds().get(crtItemCheckedIdx - 1) * 1000;
            long endDate = date.getTime();
            // Both bounds go into the query as epoch milliseconds, next to the camera id.
            String urlString = String.format(restClientManager.getServerURL() + "/vms-portal/vms-api/app/v1/heatmap/history/%s?beginDate=%s&endDate=%s", crtCameraId, beginDate, endDate);
            Log.v(TAG, "url for getting history : " + urlString);
            // This manager is both the listener and the error listener, so the image arrives in
            // onResponse or onErrorResponse.
            playerFragment.displayHeatmap(urlString, restClientManager.getImageLoader(this, this));
        }
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        Log.d(TAG, "Heatmap overlay received");
        playerFragment.displayHeatmap(bitmap);
    }
}
