/*
 * Reports a non-null HeatmapIntervalsTO on success, or a failure through a callback with no
 * arguments.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.NonNull;

import com.tellelin.android.data.HeatmapIntervalsTO;

public interface GetHeatmapIntervalsWSListener {
    void onGetHeatmapIntervalsSuccesfully(@NonNull HeatmapIntervalsTO heatmapIntervals);

    void onGetHeatmapIntervalsFailure();
}
