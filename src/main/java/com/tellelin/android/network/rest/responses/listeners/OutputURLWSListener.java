/*
 * Reports whether an audio output URL was fetched; success carries the URL.
 */
package com.tellelin.android.network.rest.responses.listeners;

public interface OutputURLWSListener {
    void onAudioOutputURLRetrievedSuccesfully(String url);

    void onAudioOutputURLRetrievedFailure();
}
