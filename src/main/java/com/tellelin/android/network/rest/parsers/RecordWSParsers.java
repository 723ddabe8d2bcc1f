/*
 * Static helpers that parse record JSON into a record list, a record URL or playback chunks, each
 * returning only the response wrapper's data.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.network.rest.responses.data.RecordChunksTOResponse;
import com.tellelin.android.network.rest.responses.data.RecordTOsResponse;
import com.tellelin.android.network.rest.responses.data.RecordUrlTOResponse;

import java.util.Date;
import java.util.List;

public class RecordWSParsers {

    public static List<RecordTO> parseRecordTOs(String jsonInString) {
        RecordTOsResponse response = new Gson().fromJson(jsonInString, RecordTOsResponse.class);
        return response.getData();
    }

    public static RecordUrlTO parseRecordUrlTO(String jsonInString) {
        RecordUrlTOResponse response = new Gson().fromJson(jsonInString, RecordUrlTOResponse.class);
        return response.getData();
    }

    public static RecordChunksTO parseGetPlayBackRecordChunksResponse(String jsonInString) {
        // Only this method registers JsonDateDeserializer, so Date fields in the chunks reply are
        // read as epoch-millisecond numbers. The other two methods use Gson's default date
        // handling, and a new Gson is built on every call.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create();
        RecordChunksTOResponse response = gson.fromJson(jsonInString, RecordChunksTOResponse.class);
        return response.getData();
    }

}
