/*
 * Checks that the footer button in settings signs the user out. The bearer token read before
 * sign-out is tried against the server's current-user profile endpoint. It must answer 200 before
 * the tap and 403 after it. The test also checks the login screen that is started, the cleared
 * user and auth state, and the empty filter selection.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.LoginActivity;
import com.tellelin.android.login.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signing out ends the session at the stand-in sign-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final Host host = new Host();

    /**
     * Returns only the HTTP status of a profile request made with the given token. The test uses
     * it to tell whether the server still accepts that token.
     */
    private int profileStatus(String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.serverUrl()
                + "/vms-portal/vms-api/v1/userprofile/current-user").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection.getResponseCode();
    }

    @Test
    public void theFooterButtonEndsTheSessionAndShowsLogin() throws Exception {
        PreferenceFragment settings = SettingsTest.openSettings(host, host.signedInHome());
        UserManager userManager = UserManager.getInstance(RuntimeEnvironment.getApplication());
        String token = userManager.getBearerAuthString();
        // The token works before sign-out. This gives the later 403 a clear cause.
        assertEquals(200, profileStatus(token));
        // Starts from no filter selection before signing out.
        FilterManager.getInstance(RuntimeEnvironment.getApplication()).setSelection(null, null);

        settings.getView().findViewById(R.id.logout_button).performClick();
        Intent login = Host.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two. Together they start login in a new task and clear
        // the old task, so Back cannot return to the signed-in screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertNull(userManager.getCurrentUser());
        assertFalse(userManager.getAuthState().isAuthorized());
        assertTrue(FilterManager.getInstance(RuntimeEnvironment.getApplication()).getSelectedGroupIds().isEmpty());
        // The server may end the session after the click returns, so this polls for the 403. The
        // lambda cannot throw checked exceptions, so I/O failures are rethrown as AssertionError.
        Host.await(() -> {
            try {
                return profileStatus(token) == 403;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
