/*
 * Deserialises the JSON with Gson into PeopleCounterHistoryTOResponse and returns just its data
 * field, a PeopleCounterHistoryTO, unchecked.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.PeopleCounterHistoryTO;
import com.tellelin.android.network.rest.responses.data.PeopleCounterHistoryTOResponse;

public class PeopleCounterWSParsers {

    public static PeopleCounterHistoryTO parsePeopleCounterHistoryResponse(String jsonInString) {
        PeopleCounterHistoryTOResponse response = new Gson().fromJson(jsonInString, PeopleCounterHistoryTOResponse.class);
        return response.getData();
    }
}
