/*
 * Sends blocking GET, POST, DELETE and PUT calls with OkHttp, each through a newly built client
 * that does not follow redirects. On a 2xx status each call returns the whole response body as
 * text; on any other status it throws VPRestCallException carrying the error body. Transport
 * failures surface as IOException. Because execute() blocks, these methods are meant for
 * background threads, such as the AsyncTasks that call them.
 */
package com.tellelin.android.network.rest;

import android.util.Log;

import androidx.annotation.Nullable;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.exceptions.VPRestCallException;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public class VPRestClient {
    public static final String TAG = VPRestClient.class.getSimpleName();
    /**
     * Sent as the Content-Type of POST and PUT bodies, so content strings are encoded as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient getClient(@Nullable final String bearerAuth) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // With redirects off, a 3xx reply does not count as successful, so the calls below throw
        // for it instead of following it.
        okHttpClient.setFollowRedirects(false);
        // Without a bearer string no authenticator is set, so a 401 comes straight back as an
        // unsuccessful response.
        if (bearerAuth != null) {
            okHttpClient.setAuthenticator(new com.squareup.okhttp.Authenticator() {
                @Override
                public Request authenticate(Proxy proxy, Response response) {
                    // Used on a 401. The request already carries this bearer string, so a refused
                    // token is not sent again.
                    if (bearerAuth.equals(response.request().header("Authorization"))) {
                        return null;
                    }
                    // Reached only when the refused request carried no Authorization header or a
                    // different value.
                    return response.request().newBuilder()
                            .header("Authorization", bearerAuth)
                            .build();
                }

                @Override
                public Request authenticateProxy(Proxy proxy, Response response) {
                    // Proxy 407 challenges are answered with the same bearer string in the
                    // Authorization header, with no repeat check.
                    return response.request().newBuilder()
                            .header("Authorization", bearerAuth)
                            .build();
                }
            });
        }
        okHttpClient.setConnectTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        return okHttpClient;
    }

    public static String callRestWS(HttpUrl url, @Nullable String bearerAuth) throws VPRestCallException, IOException {
        Log.v(TAG,"Calling the REST API with url : "+url);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", bearerAuth)
                .build();
        // execute() runs the call on the current thread and returns only when the response
        // arrives, a timeout fires or an I/O error occurs.
        Response response = VPRestClient.getClient(bearerAuth).newCall(request).execute();
        if (response.isSuccessful()) {
            Log.v(TAG,"REST call successfully ended");
            // string() reads the whole body into memory and closes it, so the response needs no
            // further cleanup.
            return response.body().string();
        }
        else {
            Log.e(TAG, "REST call respond with error code : "+response.code());
            // Any non-2xx code ends here with the body text in the exception, for example a 500,
            // or a 401 once the authenticator gives up.
            throw new VPRestCallException(response.body().string());
        }
    }

    public static String callPostRestWS(HttpUrl url, String content, @Nullable  String bearerAuth) throws VPRestCallException, IOException {
        Log.v(TAG,"Calling the REST API with POST url : "+url);

        // content must hold the JSON text to send; an empty string gives an empty JSON-typed body.
        RequestBody body = RequestBody.create(JSON, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", bearerAuth).
                        build();
        Response response = VPRestClient.getClient(bearerAuth).newCall(request).execute();
        if (response.isSuccessful()) {
            Log.v(TAG,"REST call successfully ended");
            return response.body().string();
        }
        else {
            Log.e(TAG, "REST call respond with error code : "+response.code());
            throw new VPRestCallException(response.body().string());
        }
    }

    public static String callDeleteRestWS(HttpUrl url, @Nullable String bearerAuth) throws VPRestCallException, IOException {
        Log.v(TAG, "Calling the REST API with DELETE url : " + url);
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .addHeader("Authorization", bearerAuth).
                        build();
        Response response = VPRestClient.getClient(bearerAuth).newCall(request).execute();
        if (response.isSuccessful()) {
            Log.v(TAG, "REST call successfully ended");
            return response.body().string();
        } else {
            Log.e(TAG, "REST call respond with error code : " + response.code());
            throw new VPRestCallException(response.body().string());
        }
    }

    public static String callPutRestWS(HttpUrl url, @Nullable String content, @Nullable final String bearerAuth) throws VPRestCallException, IOException {
        Log.v(TAG, "Calling the REST API with PUT url : " + url);
        // OkHttp requires a body for PUT, so a null content becomes an empty JSON body; the
        // alarm-zone actions rely on this.
        RequestBody body = RequestBody.create(JSON, (content ==  null ? "" : content));
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .addHeader("Authorization", bearerAuth).
                        build();
        Response response = VPRestClient.getClient(bearerAuth).newCall(request).execute();
        if (response.isSuccessful()) {
            Log.v(TAG, "REST call successfully ended");
            return response.body().string();
        } else {
            Log.e(TAG, "REST call respond with error code : " + response.code());
            throw new VPRestCallException(response.body().string());
        }
    }

}
