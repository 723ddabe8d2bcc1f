/*
 * Serializable bean describing one recording: its id, name, camera id, name and location, begin
 * and end values, metadata, resolution, comment and related event record ids. It has no logic;
 * subclasses add either playback chunks or a playback URL.
 */
package com.tellelin.android.data;

import java.io.Serializable;
import java.util.List;

public class RecordTO implements Serializable {

    private long recordId;
    private String recordName;
    private long cameraId;
    private String cameraName;
    private String cameraLocation;
    /**
     * Boxed Long rather than long, so an unset begin or end reads as null instead of 0; unboxing a
     * null value throws NullPointerException.
     */
    private Long beginDate;
    private Long endDate;
    private String metadata;
    private String resolution;
    /**
     * Stored and returned by reference, so callers share the same list instance with this record.
     */
    private List<Long> eventRecordIds;
    private String comment;

    public RecordTO() {
    }

    /**
     * Sets only the record id; every other field keeps its default of null or 0.
     */
    public RecordTO(long recordId) {
        this.recordId = recordId;
    }

    public Long getBeginDate() {
        return beginDate;
    }

    public long getCameraId() {
        return cameraId;
    }

    public String getCameraLocation() {
        return cameraLocation;
    }

    public String getCameraName() {
        return cameraName;
    }
    public String getComment() {
        return comment;
    }

    public Long getEndDate() {
        return endDate;
    }

    public List<Long> getEventRecordIds() {
        return eventRecordIds;
    }

    public String getMetadata() {
        return metadata;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getRecordName() {
        return recordName;
    }

    public String getResolution() {
        return resolution;
    }

    public void setBeginDate(Long beginDate) {
        this.beginDate = beginDate;
    }

    public void setCameraId(long cameraId) {
        this.cameraId = cameraId;
    }

    public void setCameraLocation(String cameraLocation) {
        this.cameraLocation = cameraLocation;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public void setEventRecordIds(List<Long> eventRecordIds) {
        this.eventRecordIds = eventRecordIds;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
