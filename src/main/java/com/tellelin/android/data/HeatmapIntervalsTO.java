package com.tellelin.android.data;

import java.util.List;

public class HeatmapIntervalsTO {

    private List<Long> intervalsInSeconds;

    public List<Long> getIntervalsInSeconds() {
        return intervalsInSeconds;
    }
}
