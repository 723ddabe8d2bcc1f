/*
 * Reports the result of fetching an overlay; success hands over the OverlayTO.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.OverlayTO;

public interface OverlayWSListener {
    void onGetOverlaySuccesfully(OverlayTO overlayTO);

    void onGetOverlayFailure();
}
