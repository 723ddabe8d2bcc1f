/*
 * Extends BaseResponse with a developer message string and an integer status, each exposed through
 * a plain getter and setter.
 */
package com.tellelin.android.network.rest.responses.data;

public class ErrorResponse extends BaseResponse {
    private String developerMessage;
    /**
     * Reads 0 until setStatus is called.
     */
    private int status;

    public String getDeveloperMessage() {
        return developerMessage;
    }

    public int getStatus() {
        return status;
    }

    public void setDeveloperMessage(String developerMessage) {
        this.developerMessage = developerMessage;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
