/*
 * Mutable holder for a request about one camera's recordings over a time range: a camera id, begin
 * and end dates, a list of URL types, and a communication type and stream priority from Csts.
 * Fields start at Java's 0 or null and are filled only through the setters. Nothing checks that
 * the begin date precedes the end date.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

public class CameraPermanentRecordChunks {
    private long cameraId;
    private Date beginDate;
    private Date endDate;
    /**
     * Stored by reference as given, so later changes the caller makes to the list are seen through
     * getUrlTypes.
     */
    private List<CameraURLType> urlTypes;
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

    public List<CameraURLType> getUrlTypes() {
        return urlTypes;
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

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }
}
