package com.tellelin.android.appauth;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

/** Logout request. */
 public class LogoutRequest {

    /**
     * Client ID.
     */
    public String clientId;

    /**
     * The URI the logout server should send the user  after the logout has taken place.
     */
    public Uri redirectUri;

    /**
     * Logout endpoint URL.
     */
    public Uri logoutEndpoint;

    /**
     * Sent only as a form parameter, and only when non-null; toUri never includes it.
     */
    public String refreshToken;


    /** Redirect URI query string parameter name. */
    @VisibleForTesting
    static final String PARAM_REDIRECT_URI = "redirect_uri";

    /** refresh_token query string parameter name. */
    static final String PARAM_REFRESH_TOKEN = "refresh_token";

    /**
     * Returns the parameters of this request in a map that can be used to build the HTTP POST
     * request to the logout endpoint.
     */
    public Map<String, String> getRequestParameters() {
        // A new map is built on each call, so callers may add to it. Null fields are left out, so
        // with both null the map is empty.
        Map<String, String> params = new HashMap<>();
        if (redirectUri != null) {
            params.put(PARAM_REDIRECT_URI, redirectUri.toString());
        }
       if (refreshToken != null) {
            params.put(PARAM_REFRESH_TOKEN, refreshToken.toString());
       }

        return params;
    }

    /**
     * Returns this logout request as a URI to the logout endpoint, with the redirect URI
     * as query parameter.
     */
    public Uri toUri() {
        // Requires logoutEndpoint and redirectUri to be non-null; only the redirect URI is added
        // as a query parameter.
        Uri.Builder uriBuilder = logoutEndpoint.buildUpon();

        uriBuilder.appendQueryParameter(PARAM_REDIRECT_URI, redirectUri.toString());

        return uriBuilder.build();
    }

    /**
     * Construct {@link LogoutRequest} object with logout endpoint and redirect URI parameters.
     */
    public LogoutRequest(Uri logoutEndpoint, Uri redirectUri) {
        this.logoutEndpoint= logoutEndpoint;
        this.redirectUri = redirectUri;
    }
}
