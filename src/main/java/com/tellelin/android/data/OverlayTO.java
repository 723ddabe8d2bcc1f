/*
 * Mutable bean describing one overlay: an id, an OverlayType, a string payload, and three long
 * values named as before, after and overlay dates. It contains no logic. The long fields default
 * to 0 and the references default to null until a setter runs, and nothing relates the before and
 * after values to each other.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.OverlayType;

public class OverlayTO {

    private long overlayId;
    private long beforeDateMs;
    private long afterDateMs;
    private OverlayType type;
    /**
     * The payload is stored and returned as an opaque string; this class neither parses nor
     * validates it.
     */
    private String data;
    private long overlayDate;


    public long getAfterDateMs() {
        return afterDateMs;
    }

    public long getBeforeDateMs() {
        return beforeDateMs;
    }

    public String getData() {
        return data;
    }

    public long getOverlayDate() {
        return overlayDate;
    }

    public long getOverlayId() {
        return overlayId;
    }

    public OverlayType getType() {
        return type;
    }

    public void setAfterDateMs(long afterDateMs) {
        this.afterDateMs = afterDateMs;
    }

    public void setBeforeDateMs(long beforeDateMs) {
        this.beforeDateMs = beforeDateMs;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setOverlayDate(long overlayDate) {
        this.overlayDate = overlayDate;
    }

    public void setOverlayId(long overlayId) {
        this.overlayId = overlayId;
    }

    public void setType(OverlayType type) {
        this.type = type;
    }
}
