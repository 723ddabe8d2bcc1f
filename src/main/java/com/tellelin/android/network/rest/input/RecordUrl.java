/*
 * Mutable holder pairing a record id with one URL type, a begin and end date, a communication type
 * and a stream priority. It matches the camera URL holder field for field, except that a record id
 * takes the place of the camera id, and the setters store values unchecked.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

public class RecordUrl {
    private long recordId;
    private CameraURLType urlType;
    /**
     * Date is mutable and is stored by reference, so changing the passed Date afterwards changes
     * this request too.
     */
    private Date beginDate;
    private Date endDate;
    private Csts.CommunicationType comType;
    private Csts.StreamPriority streamPriority;

    public Date getBeginDate() {
        return beginDate;
    }

    public Csts.CommunicationType getComType() {
        return comType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getRecordId() {
        return recordId;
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

    public void setComType(Csts.CommunicationType comType) {
        this.comType = comType;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setStreamPriority(Csts.StreamPriority streamPriority) {
        this.streamPriority = streamPriority;
    }

    public void setUrlType(CameraURLType urlType) {
        this.urlType = urlType;
    }
}
