/*
 * Answers whether a camera's list of applications includes the occupancy estimator or people
 * counter types, by exact string match.
 */
package com.tellelin.android.util;

import androidx.annotation.NonNull;

import com.tellelin.android.data.CameraTO;

public class CameraHelper {
    public static boolean hasOccupancy(CameraTO camera) {
        return hasApplication(camera, "OCCUPANCY_ESTIMATOR");
    }

    public static boolean hasPeopleCounter(CameraTO camera) {
        return hasApplication(camera, "PEOPLE_COUNTER");
    }

    private static boolean hasApplication(@NonNull CameraTO camera, String applicationType) {
        // A null list counts as absent and gives false; the camera itself must not be null.
        return camera.getApplications() != null && camera.getApplications().contains(applicationType);
    }

    public static boolean hasPeopleCounterOrOccupancy(CameraTO camera) {
        return hasPeopleCounter(camera) || hasOccupancy(camera);
    }
}
