package com.tellelin.android.data.enums;

/**
 * What a customer gives access to: cameras, alarm zones or both.
 */
public enum CustomerType {
    UNKNOWN, CAMERAS, ALARM_ZONE, FULL_ACCESS
}
