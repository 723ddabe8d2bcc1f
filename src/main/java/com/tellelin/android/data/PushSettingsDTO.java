/*
 * Maps between two push-notification flags, one for camera connection status and one for
 * detections, and the string keys that a device registration uses. It can be built from a
 * collection of keys, from a list of roles through PushManager, or with both flags off.
 * toStringSet turns the flags back into keys. Converting is lossy: any single camera key turns on
 * the camera flag, and toStringSet then emits all four camera keys.
 */
package com.tellelin.android.data;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.push.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushSettingsDTO {
    private boolean aidDetections;
    private boolean cameraConnectionStatus;

    /**
     * Both notification groups start off, which also matches an empty collection passed to the
     * collection constructor.
     */
    public PushSettingsDTO() {
        this.cameraConnectionStatus = false;
        this.aidDetections = false;
    }

    /**
     * Equality looks only at the two flags, so settings built from {"camera_up"} and from
     * {"camera_down"} compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PushSettingsDTO) {
            PushSettingsDTO other = (PushSettingsDTO) o;
            return other.isAidDetections() == aidDetections &&
                    other.isCameraConnectionStatus() == isCameraConnectionStatus();
        }
        return false;
    }

    /**
     * Builds a new set on each call. With the camera flag on, it adds all four camera keys; with
     * the detection flag on, it adds "generic_aid". Both flags off gives an empty set.
     */
    public Set<String> toStringSet() {
        Set<String> notificationTypes = new HashSet<>();
        if (isCameraConnectionStatus()) {
            notificationTypes.addAll(Arrays.asList("camera_up", "camera_down", "camera_edge_storage_ok", "camera_edge_storage_error"));
        }

        if (isAidDetections()) {
            notificationTypes.add("generic_aid");
        }
        return notificationTypes;
    }

    /**
     * Each flag comes from a separate PushManager permission check on the same role list.
     */
    public PushSettingsDTO(List<Csts.VP_ROLE> roles) {
        this.aidDetections = PushManager.isAllowedForAidDetectionPush(roles);
        this.cameraConnectionStatus = PushManager.isAllowedForCameraStatusPush(roles);
    }

    /**
     * Iterates over a copy of the source. Unknown keys are ignored and duplicates only set a flag
     * that is already on. A null source or a null element throws NullPointerException, because
     * switching on a null String throws.
     */
    public PushSettingsDTO(Collection<String> source) {
        for (String notificationType : new ArrayList<>(source)) {
            switch (notificationType) {
                case "camera_edge_storage_ok":
                case "camera_edge_storage_error":
                case "camera_up":
                case "camera_down":
                    setCameraConnectionStatus(true);
                    break;
                case "generic_aid":
                    setAidDetections(true);
                    break;
            }
        }
    }

    public boolean isAidDetections() {
        return aidDetections;
    }

    public boolean isCameraConnectionStatus() {
        return cameraConnectionStatus;
    }

    public void setAidDetections(boolean aidDetections) {
        this.aidDetections = aidDetections;
    }

    public void setCameraConnectionStatus(boolean cameraConnectionStatus) {
        this.cameraConnectionStatus = cameraConnectionStatus;
    }
}
