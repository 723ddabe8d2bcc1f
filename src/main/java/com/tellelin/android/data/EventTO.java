package com.tellelin.android.data;

/**
 * This class represents an event object.
 * Event object contains all the components to define an event
 */
public class EventTO{

    /**
     * Only eventDate is a wrapper and may be null. The ids are primitives defaulting to 0, so an
     * unset recordId or recordEventId reads as id 0. triggerType is a plain string here, while
     * CameraMarkerTO uses the TriggerType enum. Not Serializable, unlike LiveStreamCameraTO.
     */
    private long    cameraId;
    private String  cameraName;
    private Long    eventDate;
    private String  eventDescription;
    private long   eventId;
    private String       eventName;

    private long  recordEventId;
    private long  recordId;
    private String triggerType;

    /**
     * Main Constructor
     */
    public EventTO() {
        super();
    }
    /**
     * Constructor
     */
    public EventTO(long evtId){
        super();
        // Sets only the id; every other field keeps its default.
        this.eventId=evtId;
    }
    /**
     * Property getter
     */
    public long getCameraId(){
        return this.cameraId;
    }
    /**
     * Property getter
     */
    public String getCameraName(){
        return cameraName;
    }
    /**
     * Property getter
     */
    public Long getEventDate(){
        // Returns null when no date was set; unboxing that into a long throws
        // NullPointerException.
        return eventDate;
    }
    /**
     * Property getter
     */
    public String getEventDescription(){
        return this.eventDescription;
    }
    /**
     * Property getter
     */
    public long getEventId(){
        return this.eventId;
    }
    /**
     * Property getter
     */
    public String getEventName(){
        return eventName;
    }
    /**
     * Property getter
     */
    public long getRecordEventId(){
        return this.recordEventId;
    }
    /**
     * Property getter
     */
    public long getRecordId(){
        return this.recordId;
    }
    /**
     * Property getter
     */
    public String getTriggerType(){
        return triggerType;
    }
    /**
     * Property setter
     */
    public void setCameraId(long cameraId){
        this.cameraId = cameraId;
    }
    /**
     * Property setter
     */
    public void setCameraName(String cameraName){
        this.cameraName = cameraName;
    }
    /**
     * Property setter
     */
    public void setEventDate(Long eventDate){
        this.eventDate = eventDate;
    }
    /**
     * Property setter
     */
    public void setEventDescription(String eventDesc){
        this.eventDescription = eventDesc;
    }
    /**
     * Property setter
     */
    public void setEventId(long evtId){
        this.eventId=evtId;
    }
    /**
     * Property setter
     */
    public void setEventName(String eventName){
        this.eventName = eventName;
    }
    /**
     * Property setter
     */
    public void setRecordEventId(long data){
        this.recordEventId=data;
    }
    /**
     * Property setter
     */
    public void setRecordId(long data){
        this.recordId = data;
    }
    /**
     * Property setter
     */
    public void setTriggerType(String triggerType){
        this.triggerType = triggerType;
    }

}
