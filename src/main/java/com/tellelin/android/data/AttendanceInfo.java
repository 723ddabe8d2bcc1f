package com.tellelin.android.data;

/**
 * Counts of people in and out.
 */
public class AttendanceInfo {
    private final int in;
    private final int out;

    public AttendanceInfo(int in, int out) {
        this.in = in;
        this.out = out;
    }

    public int getIn() {
        return in;
    }

    public int getOut() {
        return out;
    }
}
