/*
 * Parses occupancy estimator history JSON with a fresh default Gson and returns only the data from
 * its response wrapper, dropping the rest of the envelope.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.OccupancyEstimatorTO;
import com.tellelin.android.network.rest.responses.data.OccupancyEstimatorTOResponse;

public class OccupancyEstimatorWSParsers {

    public static OccupancyEstimatorTO parseOccupancyEstimatorHistoryResponse(String jsonInString) {
        OccupancyEstimatorTOResponse response = new Gson().fromJson(jsonInString, OccupancyEstimatorTOResponse.class);
        return response.getData();
    }

}
