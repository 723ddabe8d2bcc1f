/*
 * Reads JSON into ScenarioTOResponse using Gson and returns the ScenarioTO held in its data field.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.network.rest.responses.data.ScenarioTOResponse;

public class ScenarioWSParsers {

    public static ScenarioTO parseScenarioTOResponse(String jsonInString) {
        ScenarioTOResponse response = new Gson().fromJson(jsonInString, ScenarioTOResponse.class);
        return response.getData();
    }
}
