/*
 * Parses user JSON with a fresh default Gson and returns just the user data held in the response
 * wrapper.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.UserTO;
import com.tellelin.android.network.rest.responses.data.UserTOResponse;

public class UserWSParsers {

    public static UserTO parseUserTOResponse(String jsonInString) {
        UserTOResponse response = new Gson().fromJson(jsonInString, UserTOResponse.class);
        return response.getData();
    }

}
