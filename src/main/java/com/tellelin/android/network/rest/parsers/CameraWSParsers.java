/*
 * Static helpers that turn camera web-service JSON into data objects. Most follow one pattern: a
 * new default Gson parses the text into a response wrapper, and the method returns its data. Two
 * differ: the timeline method unwraps an array to its first element, and the output-activation
 * method returns only the success flag.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.RecordingTO;
import com.tellelin.android.network.rest.responses.DataResponse;
import com.tellelin.android.network.rest.responses.data.BaseResponse;
import com.tellelin.android.network.rest.responses.data.GetCameraListResponse;
import com.tellelin.android.network.rest.responses.data.GetCameraResponse;
import com.tellelin.android.network.rest.responses.data.GetLiveStreamResponse;
import com.tellelin.android.network.rest.responses.data.GetOverlayResponse;
import com.tellelin.android.network.rest.responses.data.GetRecordingResponse;
import com.tellelin.android.network.rest.responses.data.GetTimelineResponse;

import java.util.List;

public class CameraWSParsers {

    /**
     * The data arrives as an array, but only the first timeline is returned. If the server sends
     * several, the rest are dropped, and an empty array gives null.
     */
    public static CameraTimelineTO parseGetTimelineResponse(String jsonInString) {
        GetTimelineResponse response = new Gson().fromJson(jsonInString, GetTimelineResponse.class);

        CameraTimelineTO[] array = response.getData();

        if(array.length > 0) {
            return array[0];
        }

        return null;
    }

    /**
     * Yields the wrapper's success flag alone; any data or message in the reply is not returned.
     */
    public static boolean parseActivateOutputResponse(String jsonInString) {
        BaseResponse response = new Gson().fromJson(jsonInString, BaseResponse.class);
        return response.isSuccess();
    }

    public static String parseGetAudioOutputURLResponse(String jsonInString) {
        // The raw DataResponse class is passed, so Gson is not told the data is a String and types
        // it from the JSON value itself; a JSON string arrives as a String.
        DataResponse<String> response = new Gson().fromJson(jsonInString, DataResponse.class);
        return response.getData();
    }

    public static List<CameraTO> parseGetCameraListResponse(String jsonInString) {
        GetCameraListResponse response = new Gson().fromJson(jsonInString, GetCameraListResponse.class);
        return response.getData();
    }

    public static CameraTO parseGetCameraResponse(String jsonInString) {
        GetCameraResponse response = new Gson().fromJson(jsonInString, GetCameraResponse.class);
        return response.getData();
    }

    public static LiveStreamCameraTO parseGetLiveStreamURLResponse(String jsonInString) {
        GetLiveStreamResponse response = new Gson().fromJson(jsonInString, GetLiveStreamResponse.class);
        return response.getData();
    }

    public static OverlayTO parseGetOverlayResponse(String jsonInString) {
        GetOverlayResponse response = new Gson().fromJson(jsonInString, GetOverlayResponse.class);
        return response.getData();
    }

    public static RecordingTO parseRecordingTOResponse(String jsonInString) {
        GetRecordingResponse response = new Gson().fromJson(jsonInString, GetRecordingResponse.class);
        return response.getData();
    }
}
