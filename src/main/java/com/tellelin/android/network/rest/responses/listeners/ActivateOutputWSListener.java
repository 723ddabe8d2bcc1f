/*
 * Callbacks telling whether activating an output succeeded or failed, without details.
 */
package com.tellelin.android.network.rest.responses.listeners;

public interface ActivateOutputWSListener {
    void onOutputActivatedSuccesfully();

    void onOutputActivatedFailure();
}
