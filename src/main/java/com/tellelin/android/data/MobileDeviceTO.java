/*
 * Carries one mobile device's push-registration details: its type, registration id, app and OS
 * data, language, and flags for alert, badge, sound and silent delivery. Most of the class is
 * plain getters and setters with no checks, so fields stay null, 0 or false until set. The only
 * logic is the conversion of the stored notification-type strings into a PushSettingsDTO.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.PushDeviceType;

import java.util.Set;

public class MobileDeviceTO {

    private PushDeviceType deviceType;
    private String registrationId;
    /**
     * Raw notification-type keys; only the ones that PushSettingsDTO's collection constructor
     * recognises affect the converted settings.
     */
    private Set<String> notificationTypes;
    private String deviceName;
    private String osVersion;
    /**
     * Primitive long, so an unset device id reads as 0 rather than null.
     */
    private long deviceId;
    private String appVersion;
    private String appId;
    private String language;
    /**
     * These four flags are independent; nothing here keeps them consistent with each other or with
     * notificationTypes.
     */
    private boolean alertAvailable;
    private boolean badgeAvailable;
    private boolean soundAvailable;
    private boolean silentAvailable;
    private String deviceModel;

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PushDeviceType getDeviceType() {
        return deviceType;
    }

    public String getLanguage() {
        return language;
    }

    public Set<String> getNotificationTypes() {
        return notificationTypes;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean isAlertAvailable() {
        return alertAvailable;
    }

    public boolean isBadgeAvailable() {
        return badgeAvailable;
    }

    public boolean isSilentAvailable() {
        return silentAvailable;
    }

    public boolean isSoundAvailable() {
        return soundAvailable;
    }

    public void setAlertAvailable(boolean alertAvailable) {
        this.alertAvailable = alertAvailable;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBadgeAvailable(boolean badgeAvailable) {
        this.badgeAvailable = badgeAvailable;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(PushDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNotificationTypes(Set<String> notificationTypes) {
        this.notificationTypes = notificationTypes;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setSilentAvailable(boolean silentAvailable) {
        this.silentAvailable = silentAvailable;
    }

    public void setSoundAvailable(boolean soundAvailable) {
        this.soundAvailable = soundAvailable;
    }

    /**
     * Hands the stored set to PushSettingsDTO(Collection), which turns on one flag per recognised
     * key and ignores the rest; for example, {"camera_down", "generic_aid", "other"} gives both
     * flags true. That constructor copies the set into an ArrayList first, so a null set throws
     * NullPointerException.
     */
    public PushSettingsDTO toPushSettingsDTO() {
        return new PushSettingsDTO(getNotificationTypes());
    }
}
