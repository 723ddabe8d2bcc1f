/*
 * Serializable bundle of what a live view of one camera uses: id, name, location, comment and
 * metadata text, a playback URL object, resolution, rotation, and flags for audio, output, PTZ and
 * recording on live view. Instances are built empty or with just the camera id, then filled
 * through setters.
 */
package com.tellelin.android.data;

import java.io.Serializable;

public class LiveStreamCameraTO implements Serializable {
    private boolean         audioEnabled;
    private long            cameraId;

    private String cameraLocation;

    private String          cameraName;

    private String          comment;
    private String metadata;
    private boolean         outputEnabled;

    /**
     * Serializing an instance with playBackUrl set requires PlayBackUrlTO and its fields to be
     * serializable too; otherwise writeObject throws NotSerializableException.
     */
    private PlayBackUrlTO   playBackUrl;

    private boolean         ptzEnabled;
    private boolean         recordingOnLiveView;
    private String resolution;
    /**
     * Rotation is stored exactly as given, with no range check or normalization, so values such as
     * 450 or -90 pass through unchanged.
     */
    private int rotation;
    /**
     * Leaves cameraId and rotation at 0, the strings and playBackUrl null, and every flag false.
     */
    public LiveStreamCameraTO(){
    }

    /**
     * Sets only cameraId; every other field keeps its default until its setter is called.
     */
    public LiveStreamCameraTO(long cameraId){
        this.cameraId = cameraId;
    }

    public long getCameraId(){
        return cameraId;
    }

    public String getCameraLocation(){
        return cameraLocation;
    }

    public String getCameraName(){
        return cameraName;
    }

    public String getComment(){
        return comment;
    }

    public String getMetadata(){
        return metadata;
    }

    public PlayBackUrlTO getPlayBackUrl(){
        return playBackUrl;
    }

    public String getResolution(){
        return resolution;
    }

    public int getRotation(){
        return rotation;
    }

    public boolean isAudioEnabled(){
        return audioEnabled;
    }

    public boolean isOutputEnabled(){
        return outputEnabled;
    }

    public boolean isPtzEnabled(){
        return ptzEnabled;
    }

    public boolean isRecordingOnLiveView(){
        return recordingOnLiveView;
    }

    public void setAudioEnabled(boolean audioEnabled){
        this.audioEnabled = audioEnabled;
    }

    public void setCameraId(long cameraId){
        this.cameraId = cameraId;
    }

    public void setCameraLocation(String cameraLocation){
        this.cameraLocation = cameraLocation;
    }

    public void setCameraName(String cameraName){
        this.cameraName = cameraName;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    public void setMetadata(String metadata){
        this.metadata = metadata;
    }

    public void setOutputEnabled(boolean outputEnabled){
        this.outputEnabled = outputEnabled;
    }

    public void setPlayBackUrl(PlayBackUrlTO playBackUrl){
        this.playBackUrl = playBackUrl;
    }

    public void setPtzEnabled(boolean ptzEnabled){
        this.ptzEnabled = ptzEnabled;
    }

    public void setRecordingOnLiveView(boolean recordingOnLiveView){
        this.recordingOnLiveView = recordingOnLiveView;
    }

    public void setResolution(String resolution){
        this.resolution = resolution;
    }

    public void setRotation(int rotation){
        this.rotation = rotation;
    }

}
