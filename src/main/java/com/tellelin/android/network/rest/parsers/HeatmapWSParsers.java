/*
 * Turns a JSON string into HeatmapIntervalsTO with Gson, via the response envelope, returning only
 * the envelope's data.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.network.rest.responses.data.HeatmapIntervalsTOResponse;

public class HeatmapWSParsers {

    public static HeatmapIntervalsTO parseHeatmapIntervalsTOResponse(String jsonInString) {
        HeatmapIntervalsTOResponse response = new Gson().fromJson(jsonInString, HeatmapIntervalsTOResponse.class);
        return response.getData();
    }
}
