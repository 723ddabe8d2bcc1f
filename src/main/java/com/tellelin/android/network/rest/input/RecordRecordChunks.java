/*
 * Mutable holder for a request keyed by a record id instead of a camera, carrying a list of URL
 * types, a communication type and a stream priority. Unlike the camera variants, it has no begin
 * or end date.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.List;

public class RecordRecordChunks {
    private long recordId;
    /**
     * Kept by reference, so the caller's later edits to this list show through getUrlTypes.
     */
    private List<CameraURLType> urlTypes;
    private Csts.CommunicationType comType;
    private Csts.StreamPriority streamPriority;

    public Csts.CommunicationType getComType() {
        return comType;
    }

    public long getRecordId() {
        return recordId;
    }

    public Csts.StreamPriority getStreamPriority() {
        return streamPriority;
    }

    public List<CameraURLType> getUrlTypes() {
        return urlTypes;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setStreamPriority(Csts.StreamPriority streamPriority) {
        this.streamPriority = streamPriority;
    }

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }
}
