package com.tellelin.android.data.enums;

/**
 * Configuration of an alarm zone: armed, disarmed, or following its schedule.
 */
public enum AlarmZoneState {
    ARMED, DISARMED, ON_SCHEDULE
}
