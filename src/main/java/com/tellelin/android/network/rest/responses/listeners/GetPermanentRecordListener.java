/*
 * Declares two success callbacks, one for a RecordUrlTO and one for a RecordChunksTO; it declares
 * no failure callback.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordUrlTO;

public interface GetPermanentRecordListener {
    void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrl);
    void onPermanentRecordRetrievedSuccessfully(RecordChunksTO recordChunks);
}
