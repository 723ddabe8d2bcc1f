package com.tellelin.android.player.managers;

import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.OverlayWSListener;
import com.tellelin.android.player.PlayerFragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OverlayManager implements OverlayWSListener {

    /**
     * Lead time in ms: an overlay is requested up to 5 s before its display window opens.
     */
    private static final long DELTA_TIME_TO_LOAD_OVERLAY = 5000;

    private CameraWSAsyncTasks restTasks;
    private WeakReference<PlayerFragment> playerFragmenRef; //keep a weak ref to avoid memory leak.
    /**
     * loadNextOverlay stops at the first overlay still too far ahead. Later entries are reached
     * only if this list is ordered by overlay date.
     */
    private List<OverlayTO> overlaysToLoad; //the list of overlays to load
    private Queue<OverlayTO> overlayToDisplay;// the overlays need to be loaded
    private Queue<OverlayTO> overlayToHide;// the overlays needs to be hidden
    private Set<Long> requestedOverlayIds = Collections.synchronizedSet(new HashSet<Long>());// the overlays asked for and not come yet


    public OverlayManager(PlayerFragment playerFragment) {
        this.playerFragmenRef = new WeakReference<>(playerFragment);
        this.restTasks = new CameraWSAsyncTasks(playerFragment.getActivity());

        overlaysToLoad = new LinkedList<>();
        overlayToDisplay = new ConcurrentLinkedQueue<>();
        overlayToHide = new ConcurrentLinkedQueue<>();
    }

    /**
     * Requests the next overlay whose display time is close to the provided time.
     * After the overlay is loaded it is added to a queue from which the overlays are taken when
     * their timestamp is reached.
     *
     * @param timeInMillis
     */
    public void loadNextOverlay(long timeInMillis) {
        for (OverlayTO overlay : overlaysToLoad) {
            // Example: overlayDate 100000, beforeDateMs 2000 give a request window from just after
            // 93000 until 100000.
            if (timeInMillis <= (overlay.getOverlayDate() - overlay.getBeforeDateMs() - DELTA_TIME_TO_LOAD_OVERLAY)) {
                break;
            } else if (timeInMillis < overlay.getOverlayDate() && !isOverlayAlreadyLoaded(overlay.getOverlayId())
                    && !isOverlayAlreadyLoadedForDisplaying(overlay.getOverlayId()) && requestedOverlayIds.add(overlay.getOverlayId())) {
                // Not asked for again while it is on its way, waiting or on screen
                restTasks.getOverlayById(overlay.getOverlayId(), this);
                break;
            }
        }
    }

    private boolean isOverlayAlreadyLoaded(long overlayId) {
        for (OverlayTO overlay : overlayToDisplay) {
            if (overlay.getOverlayId() == overlayId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks overlayToHide, i.e. the overlays currently on screen.
     */
    private boolean isOverlayAlreadyLoadedForDisplaying(long overlayId) {
        for (OverlayTO overlay : overlayToHide) {
            if (overlay.getOverlayId() == overlayId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onGetOverlaySuccesfully(OverlayTO overlayTO) {
        // The queue follows response order, not overlay date, and updateOverlays only looks at its
        // head.
        requestedOverlayIds.remove(overlayTO.getOverlayId());
        overlayToDisplay.add(overlayTO);

    }

    @Override
    public void onGetOverlayFailure() {
        // The failed overlay may be asked for again
        requestedOverlayIds.clear();
    }

    /**
     * This method should be called when it is necessary to reset the overlays.
     */
    public void resetOverlays() {
        overlayToDisplay.clear();
        overlayToHide.clear();

        PlayerFragment playerFragment = playerFragmenRef.get();
        if (playerFragment != null) {
            playerFragment.hideOverlay();
        }
    }

    /**
     * Sets the overlays to load, the list represents the overlaysTo we want to load for the current period.
     *
     * @param overlaysToLoad
     */
    public void setOverlaysToLoad(List<OverlayTO> overlaysToLoad) {
        // The list is kept by reference. The queues are cleared, but an overlay on screen stays
        // visible until resetOverlays.
        this.overlaysToLoad = overlaysToLoad;
        this.overlayToDisplay.clear();
        this.overlayToHide.clear();
    }

    /**
     * Checks if we have an overlay to hide or to display at the provided time.
     *
     * @param timeInMillis
     */
    public void updateOverlays(long timeInMillis) {
        OverlayTO overlay;

        PlayerFragment playerFragment = playerFragmenRef.get();
        if (playerFragment != null) {

            // The hide check runs before the display check, so in one call an expired overlay is
            // hidden before the next is shown. Each call hides and shows at most one overlay.
            if (((overlay = overlayToHide.peek()) != null)
                    && (timeInMillis > (overlay.getOverlayDate() + overlay.getAfterDateMs()))) {
                overlay = overlayToHide.poll();
                // hideOverlay takes no argument, so it clears whatever overlay is on screen.
                playerFragment.hideOverlay();
            }

            // An overlay whose id is already on screen stays at the head of the queue until that
            // one is hidden.
            if (((overlay = overlayToDisplay.peek()) != null)
                    && ((timeInMillis >= overlay.getOverlayDate() - overlay.getBeforeDateMs()))
                    && !isOverlayAlreadyLoadedForDisplaying(overlay.getOverlayId())) {
                overlay = overlayToDisplay.poll();
                playerFragment.displayOverlay(overlay);
                overlayToHide.add(overlay);
            }
        }
    }
}
