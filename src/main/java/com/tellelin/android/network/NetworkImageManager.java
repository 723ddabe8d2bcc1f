/*
 * Keeps one Volley request queue and builds image loaders on it whose requests each carry an
 * Authorization header. The header value is read from UserManager each time a request builds its
 * headers, so it reflects the user signed in at send time. The two shared loaders share one
 * in-memory cache; the timeout loader also gives each request 5 seconds and no retry.
 * createImageLoader builds a loader that keeps nothing and also passes each result or error to a
 * caller's pair of listeners.
 */
package com.tellelin.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.tellelin.android.login.UserManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the server's images with Volley, each request carrying the signed-in user's bearer token.
 */
public class NetworkImageManager {
    /**
     * LruCache's default size counts entries, so this caps the cache at 100 bitmaps whatever their
     * pixel size.
     */
    private static final int IMAGES_IN_CACHE = 100;
    /**
     * Initial socket timeout for the timeout loader; with zero retries below it is also the total
     * wait per image.
     */
    private static final int IMAGE_TIMEOUT_MS = 5000;

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still build
     * one manager.
     */
    private static NetworkImageManager instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;
    private final ImageLoader imageLoaderWithTimeout;

    /**
     * getInstance passes the application context, so the singleton never keeps an Activity alive.
     */
    private NetworkImageManager(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        // One cache instance is shared by both shared loaders, so an image loaded by either is
        // found by the other.
        ImageLoader.ImageCache cache = new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> bitmaps = new LruCache<>(IMAGES_IN_CACHE);

            @Override
            public Bitmap getBitmap(String url) {
                // The key Volley passes here is its cache key, built from the URL together with
                // the requested size and scale type, so one URL asked for at two sizes takes two
                // entries.
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        };
        // Null listeners mean results reach only the ImageLoader's own containers.
        imageLoader = new AuthorizedImageLoader(cache, null, null);
        imageLoaderWithTimeout = new AuthorizedImageLoader(cache, null, null) {
            @Override
            protected Request<Bitmap> makeImageRequest(String url, int maxWidth, int maxHeight,
                                                       ImageView.ScaleType scaleType, String cacheKey) {
                Request<Bitmap> request = super.makeImageRequest(url, maxWidth, maxHeight, scaleType, cacheKey);
                // Zero retries make the backoff multiplier of 1 irrelevant: a request that has no
                // answer after 5000 ms fails once.
                request.setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, 0, 1f));
                return request;
            }
        };
    }

    public static synchronized NetworkImageManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkImageManager(context.getApplicationContext());
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageLoader getImageLoaderWithTimeout() {
        return imageLoaderWithTimeout;
    }

    /**
     * A loader without cache that also hands each image, or its error, to the given pair.
     */
    public ImageLoader createImageLoader(Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // getBitmap always returns null, so every get goes to the network, and putBitmap discards
        // the result.
        ImageLoader.ImageCache noCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        };
        // Each call makes a new loader on the shared queue; Volley merges gets with the same cache
        // key while one is in flight, so the listener runs once per request actually sent.
        return new AuthorizedImageLoader(noCache, listener, errorListener);
    }

    private class AuthorizedImageLoader extends ImageLoader {
        private final Response.Listener<Bitmap> listener;
        private final Response.ErrorListener errorListener;

        AuthorizedImageLoader(ImageCache cache, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(requestQueue, cache);
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        protected Request<Bitmap> makeImageRequest(String url, int maxWidth, int maxHeight,
                                                   ImageView.ScaleType scaleType, final String cacheKey) {
            // onGetImageSuccess runs first so the loader's waiting containers get the bitmap
            // before the extra listener does; RGB_565 decodes at 2 bytes per pixel with no alpha.
            return new ImageRequest(url, bitmap -> {
                onGetImageSuccess(cacheKey, bitmap);
                if (listener != null) {
                    listener.onResponse(bitmap);
                }
            }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> {
                onGetImageError(cacheKey, error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Copies the parent's headers into a new HashMap because Volley's default is
                    // an immutable empty map that put would reject.
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("Authorization", UserManager.getInstance(context).getFullBearerAuthString());
                    return headers;
                }
            };
        }
    }
}
