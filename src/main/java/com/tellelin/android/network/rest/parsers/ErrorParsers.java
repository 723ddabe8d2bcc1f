/*
 * Logs the status, message and developer message of an error reply and returns nothing. Null or
 * empty input, a null parse result and JSON syntax errors are all logged rather than thrown.
 */
package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tellelin.android.network.rest.responses.data.ErrorResponse;

public class ErrorParsers {
    private static final String TAG = "ErrorParsers";

    public static void parseError(String jsonInString) {
        try {
            if(jsonInString != null && !jsonInString.isEmpty()) {
                ErrorResponse response = new Gson().fromJson(jsonInString, ErrorResponse.class);
                // Gson returns null for text such as the JSON literal null, which lands in the
                // else branch.
                if(response != null) {
                    Log.e(TAG, "Error Status code : " + response.getStatus());
                    Log.e(TAG, "Error Message : " + response.getMessage());
                    Log.e(TAG, "Error Developer message : " + response.getDeveloperMessage());
                }
                else {
                    Log.e(TAG, "Unable to parse the error response.");
                }
            }
            else {
                Log.w(TAG, "Unable to parse the error response. JSON is null or empty");
            }
        }
        catch(JsonSyntaxException e) {
            Log.e(TAG, "Unable to parse the error response", e);
        }
    }
}
