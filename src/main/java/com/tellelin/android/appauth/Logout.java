/*
 * Builds a logout request for the server's OpenID Connect logout endpoint and sends it on a
 * background task, which reports the result to the callback. setAuthState must be called before
 * doLogout, because doLogout reads the redirect URI, client ID and refresh token from that state's
 * last authorization response.
 */
package com.tellelin.android.appauth;

import android.net.Uri;

import com.tellelin.android.data.UserDTO;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

public class Logout {

    private AuthorizationService authService;
    private AuthState authState;


    public void doLogout(UserDTO user, LogoutResponseCallback callback) {
        Uri logoutEndpoint = Uri.parse(user.getServer() + "/auth/realms/PortalRealm/protocol/openid-connect/logout");
        Uri redirectEndpoint = getAuthState().getLastAuthorizationResponse().request.redirectUri;
        LogoutRequest logoutRequest = new LogoutRequest(logoutEndpoint, redirectEndpoint);
        logoutRequest.clientId = getAuthState().getLastAuthorizationResponse().request.clientId;
        logoutRequest.refreshToken = getAuthState().getRefreshToken();

        // execute returns at once, and the outcome arrives later through the callback.
        new LogoutTask(logoutRequest, AppAuthConfiguration.DEFAULT.getConnectionBuilder(), callback).execute();
    }


    public AuthorizationService getAuthService() {
        return authService;
    }

    public AuthState getAuthState() {
        return authState;
    }

    public void setAuthService(AuthorizationService authService) {
        this.authService = authService;
    }

    public void setAuthState(AuthState authState) {
        this.authState = authState;
    }
}
