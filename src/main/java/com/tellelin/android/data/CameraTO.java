/*
 * Serializable description of one camera: id, name, location, group ids, application names, audio
 * and PTZ flags, two resolution strings, and nested status and advanced-settings objects. There is
 * only the default constructor, so everything is filled through setters. Until then, objects and
 * lists are null, flags false and the id 0.
 */
package com.tellelin.android.data;

import java.io.Serializable;
import java.util.List;

public class CameraTO implements Serializable {
    /**
     * Java serialization of a CameraTO needs the actual list instances assigned here and in
     * groupIds to be serializable (ArrayList is), or writeObject throws NotSerializableException.
     */
    private List<String>      applications;
    /**
     * The three audio flags are independent fields, and no setter keeps them consistent with one
     * another.
     */
    private boolean           audioEnabled;
    private boolean           audioInputEnabled;
    private boolean           audioOutputEnabled;

    /**
     * CameraAdvancedTO implements Serializable; serializing with status set also requires
     * CameraStatusTO to be serializable.
     */
    private CameraAdvancedTO cameraAdvanced;

    private long              cameraId;

    private List<Long>        groupIds;

    private String           location;

    private String name;

    private boolean ptzCompatible;

    private String resolution;
    /**
     * Held separately from resolution, with its own getter and setter; setting one never changes
     * the other.
     */
    private String resolutionEdge;
    private CameraStatusTO   status;

    public List<String> getApplications(){
        return this.applications;
    }

    public CameraAdvancedTO getCameraAdvanced(){
        return this.cameraAdvanced;
    }

    public long getCameraId(){
        return this.cameraId;
    }

    public List<Long> getGroupIds(){
        return this.groupIds;
    }

    public String getLocation(){
        return this.location;
    }

    public String getName(){
        return this.name;
    }

    public String getResolution(){
        return this.resolution;
    }
    public String getResolutionEdge() {
        return resolutionEdge;
    }

    public CameraStatusTO getStatus(){
        return status;
    }

    public boolean isAudioEnabled(){
        return this.audioEnabled;
    }

    public boolean isAudioInputEnabled(){
        return this.audioInputEnabled;
    }

    public boolean isAudioOutputEnabled(){
        return this.audioOutputEnabled;
    }

    public boolean isPtzCompatible(){
        return this.ptzCompatible;
    }

    public void setApplications(List<String> applications){
        this.applications = applications;
    }

    public void setAudioEnabled(boolean audioEnabled){
        this.audioEnabled = audioEnabled;
    }

    public void setAudioInputEnabled(boolean audioInputEnabled){
        this.audioInputEnabled = audioInputEnabled;
    }

    public void setAudioOutputEnabled(boolean audioOutputEnabled){
        this.audioOutputEnabled = audioOutputEnabled;
    }

    public void setCameraAdvanced(CameraAdvancedTO cameraAdvanced){
        this.cameraAdvanced = cameraAdvanced;
    }

    public void setCameraId(long cameraId){
        this.cameraId = cameraId;
    }

    public void setGroupIds(List<Long> groupIds){
        this.groupIds = groupIds;
    }

    public void setLocation(String location){
        this.location = location;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPtzCompatible(boolean ptzCompatible){
        this.ptzCompatible = ptzCompatible;
    }

    public void setResolution(String resolution){
        this.resolution = resolution;
    }
    public void setResolutionEdge(String resolutionEdge) {
        this.resolutionEdge = resolutionEdge;
    }

    public void setStatus(CameraStatusTO status) {
        this.status = status;
    }
}
