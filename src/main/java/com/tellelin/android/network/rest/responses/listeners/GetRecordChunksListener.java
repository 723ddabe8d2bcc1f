/*
 * Pairs a success callback and an argument-free failure callback for each of two results: a
 * RecordUrlTO and a RecordChunksTO.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

public interface GetRecordChunksListener {
    void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl);
    void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks);
    void onRecordChunksUrlRetrievedFailure();
    void onRecordChunksRetrievedFailure();
}
