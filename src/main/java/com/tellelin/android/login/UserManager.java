package com.tellelin.android.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.appauth.Logout;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.rest.asynctasks.UserProfileWSAsyncTasks;
import com.tellelin.android.preferences.PreferencesBusiness;
import com.tellelin.android.preferences.PreferencesBusinessImpl;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.settings.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

/**
 * The signed-in user: the server and the user name are kept in the app's preferences, the tokens
 * in AuthStateManager, the rest of the profile as the server last sent it. Signed in means a
 * server is set and the auth state is authorized.
 */
public class UserManager {

    private static UserManager instance;

    private final Context context;
    private final AuthStateManager authStateManager;
    private final PreferencesBusiness preferences;
    private AuthorizationService authService;
    private UserDTO currentUser;

    private UserManager(Context context) {
        this.context = context;
        authStateManager = AuthStateManager.getInstance(context);
        preferences = new PreferencesBusinessImpl(context);
        if (!preferences.getServer().isEmpty()) {
            currentUser = new UserDTO();
            currentUser.setServer(preferences.getServer());
            currentUser.setUser(preferences.getEmail());
        }
    }

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context.getApplicationContext());
        }
        return instance;
    }

    public UserDTO getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserDTO user) {
        currentUser = user;
        preferences.setServer(user.getServer());
        preferences.setEmail(user.getUser());
    }

    /**
     * The profile from the server has no server address, so the current one is kept.
     */
    public void saveUserFromBackendOnDevice(UserDTO user) {
        if (currentUser != null) {
            user.setServer(currentUser.getServer());
        }
        setCurrentUser(user);
    }

    public boolean isCurrentUserValid() {
        return currentUser != null && !TextUtils.isEmpty(currentUser.getServer())
                && getAuthState().isAuthorized();
    }

    /**
     * Loads the user's profile from the server once the network is available.
     */
    public void retrieveCurrentUser(UserChangedListener listener) {
        new UserProfileWSAsyncTasks(context).getCurrentUser(listener);
    }

    public List<Csts.VP_ROLE> getRoles() {
        List<Csts.VP_ROLE> roles = new ArrayList<>();
        if (currentUser != null && currentUser.getRoles() != null) {
            for (String role : currentUser.getRoles()) {
                roles.add(Csts.VP_ROLE.get(role));
            }
        }
        return roles;
    }

    private boolean hasOneOf(String... roles) {
        return currentUser != null && currentUser.getRoles() != null
                && !java.util.Collections.disjoint(currentUser.getRoles(), Arrays.asList(roles));
    }

    public boolean isUserInRoleOperator() {
        return hasOneOf(Csts.ROLES_WITH_OPERATOR_PERMISSIONS);
    }

    public boolean isUserInRoleSuperOperator() {
        return hasOneOf(Csts.ROLES_WITH_SUPER_OPERATOR_PERMISSIONS);
    }

    /**
     * A live viewer that holds none of the roles allowed to view records.
     */
    public boolean isUserLiveViewerOnly() {
        return hasOneOf(Csts.ROLE_LIVE_VIEWER) && !hasOneOf(Csts.ROLES_WITH_VIEWER_PERMISSIONS);
    }

    public boolean isAlarmZonesEnabled() {
        return hasOneOf(Csts.ROLE_ALARM_ZONE_USER);
    }

    public boolean isDirectAccessEnabled() {
        return !isUserLiveViewerOnly();
    }

    public boolean isScenariosManagementEnabled() {
        return isUserInRoleOperator();
    }

    public boolean isAgreementsAccepted() {
        return UserAgreementsManager.getInstance().getTosAgreedFromUser(context, currentUser.getUser(),
                currentUser.getServer(), context.getString(R.string.tos_version));
    }

    public void setAgreementsAccepted() {
        UserAgreementsManager.getInstance().addUserToArrayTosAgreed(context, currentUser.getUser(),
                currentUser.getServer(), context.getString(R.string.tos_version));
    }

    public synchronized AuthorizationService getAuthService() {
        if (authService == null) {
            authService = new AuthorizationService(context);
        }
        return authService;
    }

    public AuthState getAuthState() {
        return authStateManager.getCurrent();
    }

    /**
     * The auth state to make calls with, saved again so that refreshed tokens are kept; null, and
     * back to the login screen, when nobody is signed in.
     */
    public AuthState checkAndRetrieveAuthState() {
        AuthState authState = getAuthState();
        if (!authState.isAuthorized()) {
            clearDataAndExit();
            return null;
        }
        return authStateManager.replace(authState);
    }

    public String getBearerAuthString() {
        return getAuthState().getAccessToken();
    }

    public String getFullBearerAuthString() {
        return "Bearer " + getBearerAuthString();
    }

    /**
     * Ends the session at the sign-in server, unregisters push while the token is still valid,
     * then forgets the user and shows the login screen.
     */
    public void logout() {
        if (currentUser == null) {
            return;
        }
        PushManager.getInstance(context).restoreDefaultSettings();
        PreferencesManager.getInstance(context).restoreOtherSettings();
        if (getAuthState().getRefreshToken() != null) {
            Logout logout = new Logout();
            logout.setAuthState(getAuthState());
            logout.doLogout(currentUser, status -> { });
        }
        clearDataAndExit();
    }

    /**
     * Forgets the user and the tokens and shows the login screen.
     */
    public void clearDataAndExit() {
        FilterManager.getInstance(context).clear();
        authStateManager.replace(new AuthState());
        currentUser = null;
        preferences.clear();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
