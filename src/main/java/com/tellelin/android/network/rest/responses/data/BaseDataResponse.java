package com.tellelin.android.network.rest.responses.data;

/**
 * Envelope whose data is one T.
 */
public class BaseDataResponse<T> extends BaseResponse {
    private T data;

    public T getData() {
        return data;
    }
}
