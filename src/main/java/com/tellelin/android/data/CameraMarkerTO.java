/*
 * A mutable holder for one camera timeline marker: camera and snapshot ids, event date, event
 * name, origin and trigger type, with one getter and one setter per field.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.TriggerType;


public class CameraMarkerTO {
    private Long cameraId;
    private Long cameraMarkerSnaphotId;
    private Long eventDate;
    private String eventName;
    /**
     * markerId is a primitive long that defaults to 0, while cameraId, cameraMarkerSnaphotId and
     * eventDate are boxed Long and stay null until set. Unboxing them on an unset marker, for
     * example long d = getEventDate(), throws NullPointerException.
     */
    private long markerId;

    private String origin;


    private TriggerType triggerType;

    public Long getCameraId() {
        return cameraId;
    }

    public Long getCameraMarkerSnaphotId() {
        return cameraMarkerSnaphotId;
    }

    public Long getEventDate() {
        return eventDate;
    }

    public String getEventName() {
        return eventName;
    }

    public long getMarkerId() {
        return markerId;
    }

    public String getOrigin() {
        return origin;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setCameraId(Long cameraId) {
        this.cameraId = cameraId;
    }

    public void setCameraMarkerSnaphotId(Long cameraMarkerSnaphotId) {
        this.cameraMarkerSnaphotId = cameraMarkerSnaphotId;
    }

    public void setEventDate(Long eventDate) {
        this.eventDate = eventDate;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setMarkerId(long markerId) {
        this.markerId = markerId;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }


}
