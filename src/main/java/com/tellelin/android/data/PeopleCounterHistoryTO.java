package com.tellelin.android.data;

public class PeopleCounterHistoryTO {

    private int in;
    private int out;

    public int getIn() {
        return in;
    }

    public int getOut() {
        return out;
    }
}
