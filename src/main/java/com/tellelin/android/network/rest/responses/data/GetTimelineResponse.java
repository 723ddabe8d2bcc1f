/*
 * Holds a CameraTimelineTO array directly on top of BaseResponse, without going through a generic
 * base.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.CameraTimelineTO;

public class GetTimelineResponse extends BaseResponse {
    /**
     * Null until setData runs; the getter returns this same array.
     */
    private CameraTimelineTO[] data;

    public CameraTimelineTO[] getData() {
        return data;
    }

    public void setData(CameraTimelineTO[] data) {
        this.data = data;
    }
}
