/*
 * Mutable holder for a camera recording request that names a single URL type rather than a list,
 * alongside a camera id, a begin and end date, a communication type and a stream priority. Every
 * field is set only through its setter, with no validation and no defaults beyond Java's 0 and
 * null.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

public class CameraPermanentRecordUrl {
    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long cameraId;
    private Date beginDate;
    private Date endDate;
    private CameraURLType urlType;
    private Csts.CommunicationType comType;
    private Csts.StreamPriority streamPriority;

    public Date getBeginDate() {
        return beginDate;
    }

    public long getCameraId() {
        return cameraId;
    }

    public Csts.CommunicationType getComType() {
        return comType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Csts.StreamPriority getStreamPriority() {
        return streamPriority;
    }

    public CameraURLType getUrlType() {
        return urlType;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStreamPriority(Csts.StreamPriority streamPriority) {
        this.streamPriority = streamPriority;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }
}
