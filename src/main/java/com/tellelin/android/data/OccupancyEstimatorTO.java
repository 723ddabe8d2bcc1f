/*
 * Mutable bean holding an occupancy count together with "in" and "out" counts and a long date
 * value. It has no logic, so nothing checks that the three counts agree with one another.
 */
package com.tellelin.android.data;

public class OccupancyEstimatorTO {

    private int occupancy;
    private long date;
    private int in;
    private int out;

    public long getDate() {
        return date;
    }

    public int getIn() {
        return in;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public int getOut() {
        return out;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setIn(int in) {
        this.in = in;
    }

    public void setOccupancy(int occupancy) {
        this.occupancy = occupancy;
    }

    public void setOut(int out) {
        this.out = out;
    }
}
