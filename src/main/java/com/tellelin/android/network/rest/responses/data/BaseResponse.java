package com.tellelin.android.network.rest.responses.data;

/**
 * Envelope of every server answer: {"success", "message", "data"}.
 */
public class BaseResponse {
    private boolean success;
    private String message;

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
