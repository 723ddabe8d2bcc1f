/*
 * Mutable holder for a timeline query covering several cameras at once, given as a list of camera
 * ids, a list of URL types and a start and end date, with no validation of any of them.
 */
package com.tellelin.android.network.rest.input;

import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;
import java.util.List;

public class CameraTimeline {
    /**
     * Ids are boxed Long values, and the list stays null until setCameras is called.
     */
    private List<Long> cameras;
    private List<CameraURLType> urlTypes;
    private Date start;
    private Date end;

    public List<Long> getCameras() {
        return cameras;
    }

    public Date getEnd() {
        return end;
    }

    public Date getStart() {
        return start;
    }

    public List<CameraURLType> getUrlTypes() {
        return urlTypes;
    }

    public void setCameras(List<Long> cameras) {
        this.cameras = cameras;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setUrlTypes(List<CameraURLType> urlTypes) {
        this.urlTypes = urlTypes;
    }
}
