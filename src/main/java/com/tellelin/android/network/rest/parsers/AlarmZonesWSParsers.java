/*
 * Static helpers that turn JSON response text into alarm-zone data. Each builds a fresh default
 * Gson, maps the whole text onto a response wrapper type, and returns only that wrapper's data,
 * dropping the other fields of the envelope.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;
import com.tellelin.android.network.rest.responses.data.AlarmZoneResponse;
import com.tellelin.android.network.rest.responses.data.GetAlarmZoneSitesResponse;
import com.tellelin.android.network.rest.responses.data.GetAlarmZonesResponse;

import java.util.List;

public class AlarmZonesWSParsers {

    public static AlarmZoneTO parseAlarmZoneResponse(String jsonInString) {
        AlarmZoneResponse response = new Gson().fromJson(jsonInString, AlarmZoneResponse.class);
        return response.getData();
    }

    /**
     * Returns the sites list exactly as the wrapper holds it; no sorting or filtering is done
     * here.
     */
    public static List<AlarmZonesSiteTO> parseGetSitesResponse(String jsonInString) {
        GetAlarmZoneSitesResponse response = new Gson().fromJson(jsonInString, GetAlarmZoneSitesResponse.class);
        return response.getData();
    }

    public static List<AlarmZoneTO> parseGetZonesResponse(String jsonInString) {
        GetAlarmZonesResponse response = new Gson().fromJson(jsonInString, GetAlarmZonesResponse.class);
        return response.getData();
    }

}
