package com.tellelin.android.exceptions;

/**
 * A REST call answered with an error status; holds the body of that answer.
 */
public class VPRestCallException extends Exception {
    private final String jsonData;

    public VPRestCallException(String jsonData) {
        super(jsonData);
        this.jsonData = jsonData;
    }

    public String getJsonData() {
        return jsonData;
    }
}
