/*
 * Attendance point at a given hour and minute that also carries a fixed occupancy count; the time
 * is handled by the AttendanceInfo superclass.
 */
package com.tellelin.android.data;

public class OccupancyAttendanceInfo extends AttendanceInfo{
    private final int occupancy;

    public OccupancyAttendanceInfo(int hour, int minute, int occupancy) {
        super(hour, minute);
        this.occupancy = occupancy;
    }

    public int getOccupancy() {
        return occupancy;
    }


}
