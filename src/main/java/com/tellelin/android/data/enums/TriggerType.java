package com.tellelin.android.data.enums;

/**
 * What set a camera marker.
 */
public enum TriggerType {
    MANUAL, AUTOMATIC
}
