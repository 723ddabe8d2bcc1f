/*
 * Groups a camera's timeline data: the camera id with lists of records, events, overlays and
 * camera markers. Both constructors start each list as a new empty ArrayList, so callers can add
 * to a fresh timeline through the getters without null checks. The setters swap in the caller's
 * own lists by reference.
 */
package com.tellelin.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a cameraTimeline object.
 * CameraTimeline object contains all the components to extract a timeline for an indicated camera
 */
public class CameraTimelineTO {
    private long           cameraId;
    /**
     * This initializer runs before either constructor body, and both constructors assign a fresh
     * list again, so the list created here is replaced.
     */
    private List<CameraMarkerTO> cameraMarkers = new ArrayList<CameraMarkerTO>();
    private List<EventTO>  events;
    private List<OverlayTO>      overlays;
    private List<RecordTO> records;


    /**
     * With this constructor cameraId stays 0 until setCameraId is called.
     */
    public CameraTimelineTO(){
        super();
        this.records        = new ArrayList<RecordTO>();
        this.events         = new ArrayList<EventTO>();
        this.overlays       = new ArrayList<OverlayTO>();
        this.cameraMarkers  = new ArrayList<CameraMarkerTO>();
    }
    public CameraTimelineTO(long cameraId){
        super();
        this.records        = new ArrayList<RecordTO>();
        this.events         = new ArrayList<EventTO>();
        this.overlays       = new ArrayList<OverlayTO>();
        this.cameraMarkers  = new ArrayList<CameraMarkerTO>();
        this.cameraId = cameraId;
    }
    /**
     * Property getter
     */
    public long getCameraId (){
        return cameraId;
    }
    /**
     * Property getter
     */
    public List<CameraMarkerTO> getCameraMarkers(){
        // The getters return the live list, so add or remove calls by a caller change this
        // timeline directly.
        return cameraMarkers;
    }
    /**
     * Property getter
     */
    public List<EventTO> getEvents(){
        return events;
    }
    /**
     * Property getter
     */
    public List<OverlayTO> getOverlays(){
        return overlays;
    }
    /**
     * Property getter
     */
    public List<RecordTO> getRecords(){
        return records;
    }
    /**
     * Property setter
     */
    public void setCameraId(long data) {
        this.cameraId = data;
    }
    /**
     * Property setter
     */
    public void setCameraMarkers(final List<CameraMarkerTO> data){
        // Passing null here makes getCameraMarkers return null, which removes the no-null state
        // the constructors set up; the other list setters behave the same way.
        this.cameraMarkers = data;
    }
    /**
     * Property setter
     */
    public void setEvents(final List<EventTO> data){
        this.events = data;
    }
    /**
     * Property setter
     */
    public void setOverlays(final List<OverlayTO> data){
        this.overlays = data;
    }
    /**
     * Property setter
     */
    public void setRecords(final List<RecordTO> records){
        this.records = records;
    }



}
