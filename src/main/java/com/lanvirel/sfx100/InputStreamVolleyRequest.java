/*
 * A Volley request that hands the raw response body to its listener as a byte array. It keeps the
 * response headers in a public field, never caches, and takes its form parameters from the caller.
 */
package com.lanvirel.sfx100;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private Map<String, String> mParams;
    public Map<String, String> responseHeaders;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        // this request would never use cache.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The headers are stored during parsing, which comes before deliverResponse, so a listener
        // can read responseHeaders inside onResponse.
        responseHeaders = response.headers;

        // Cache headers are still parsed here, even though setShouldCache(false) keeps this
        // request out of the cache.
        return Response.success(
                response.data, HttpHeaderParser.parseCacheHeaders(response));
    }


    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley's default body encoding reads these parameters, so the caller's map becomes the
        // request body.
        return mParams;
    }
}
