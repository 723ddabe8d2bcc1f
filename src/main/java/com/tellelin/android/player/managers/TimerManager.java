/*
 * Keeps one process-wide instance that forwards timeline times and overlay lists to an
 * OverlayManager. Each getInstance call replaces that OverlayManager with a new one bound to the
 * given fragment, so every holder of the singleton then works with the newest manager.
 */
package com.tellelin.android.player.managers;

import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.player.PlayerFragment;

import java.util.List;

public class TimerManager {
    private static TimerManager instance;

    private OverlayManager overlayManager;

    public static TimerManager getInstance(PlayerFragment fragment) {
        if (instance == null) {
            instance = new TimerManager();
        }

        TimerManager.instance.overlayManager = new OverlayManager(fragment);
        return instance;
    }

    /**
     * Passes the same time, in seconds, first to loadNextOverlay and then to updateOverlays.
     */
    public void setCurrentTimelineTime(long seconds) {
        overlayManager.loadNextOverlay(seconds);
        overlayManager.updateOverlays(seconds);
    }

    private TimerManager() {
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void setOverlaysToLoad(List<OverlayTO> overlaysToLoad) {
        overlayManager.setOverlaysToLoad(overlaysToLoad);
    }
}
