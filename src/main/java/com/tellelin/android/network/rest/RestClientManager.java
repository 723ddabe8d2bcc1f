/*
 * Keeps one shared instance that owns a lazily built Volley request queue and passes image loaders
 * through from NetworkImageManager. getClient builds a new OkHttp client whose authenticator reads
 * the current bearer string from UserManager when a 401 arrives. getServerURL takes the base URL
 * from the current user, or calls clearDataAndExit when that user is not valid. Get the instance
 * through getInstance, because that method wires in the image and user managers after the
 * constructor runs.
 */
package com.tellelin.android.network.rest;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkImageManager;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

public class RestClientManager {
    private static final String TAG = "RestClientManager";
    private static final int NB_THUMBNAIL_IN_CACHE=100;
    private RequestQueue mRequestQueue;
    private Context mContext;
    private static RestClientManager mInstance;

    private NetworkImageManager networkImageManager;
    private UserManager userManager;

    /**
     * Runs before networkImageManager and userManager are assigned, so it must use neither; the
     * queue is built here because mRequestQueue is still null at this point.
     */
    private RestClientManager(Context context) {
        mContext = context;
        mRequestQueue = getRequestQueue();
    }

    public static RestClientManager getInstance(Context context) {
        // Only the first caller's context is kept; later calls ignore their argument and get the
        // same instance.
        if (mInstance == null) {
            mInstance = new RestClientManager(context);
            mInstance.networkImageManager = NetworkImageManager.getInstance(context);
            mInstance.userManager = UserManager.getInstance(context);
        }
        return mInstance;
    }

    public void closeRestConnections() {
    }

    public OkHttpClient getClient() {
        final RestClientManager restClientManager = this;
        OkHttpClient okHttpClient = new OkHttpClient();
        // The bearer string is read when the challenge arrives, not when the client is built, so a
        // token refreshed in the meantime is picked up.
        okHttpClient.setAuthenticator(new com.squareup.okhttp.Authenticator() {
            @Override
            public Request authenticate(Proxy proxy, Response response) {
                // OkHttp calls this on a 401. It retries the original request with the
                // Authorization header replaced, unless that header was the one refused.
                String bearer = restClientManager.userManager.getFullBearerAuthString();
                if (bearer.equals(response.request().header("Authorization"))) {
                    // Returning null makes OkHttp stop retrying and hand the 401 response to the
                    // caller.
                    return null;
                }
                return response.request().newBuilder()
                        .header("Authorization", bearer)
                        .build();
            }

            @Override
            public Request authenticateProxy(Proxy proxy, Response response) {
                // A 407 from a proxy gets the same bearer string, placed in the Authorization
                // header, with no check against the value that was refused.
                return response.request().newBuilder()
                        .header("Authorization", restClientManager.userManager.getFullBearerAuthString())
                        .build();
            }
        });
        // SERVER_TIMEOUT is read as seconds for connecting, reading and writing alike.
        okHttpClient.setConnectTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        return okHttpClient;
    }

    public ImageLoader getImageLoader() {
        return this.networkImageManager.getImageLoader();
    }

    public ImageLoader getImageLoaderWithTimeout() {
        return this.networkImageManager.getImageLoaderWithTimeout();
    }


    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack hurlStack = new HurlStack();
            // Built once on the application context with a HttpURLConnection-based stack; later
            // calls return the same queue.
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), hurlStack);
        }

        return mRequestQueue;
    }

    public String getServerURL() {
        // Stays empty when the user is invalid, so URLs that callers build from it have no scheme
        // or host.
        String serverURL = "";
        UserDTO user = this.userManager.getCurrentUser();
        if (this.userManager.isCurrentUserValid()) {
            serverURL = user.getServer();
        } else {
            this.userManager.clearDataAndExit();
        }
        return serverURL;
    }

    public ImageLoader getImageLoader(com.android.volley.Response.Listener<Bitmap> responseListener, com.android.volley.Response.ErrorListener errorListener) {
        return networkImageManager.createImageLoader(responseListener, errorListener);
    }
}
