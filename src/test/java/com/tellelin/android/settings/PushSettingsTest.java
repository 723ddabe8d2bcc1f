/*
 * Checks push registration against the devices the server stores. Sign-in registers device 1 with
 * the notification types the user's roles allow. The push settings switches delete, recreate and
 * narrow that device. A new messaging token registers again only while push is on. Each change is
 * read back through device() and types(), and awaited, because requests to the server finish after
 * the switch or call returns.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.notifications.VPMessagingService;
import com.tellelin.android.push.PushManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Push enabled at sign-in, the push settings, and a new token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    @Rule
    public final Host host = new Host();

    private static PushManager push() {
        return PushManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The device as the stand-in server keeps it, or null. */
    private JSONObject device(long deviceId) {
        try {
            // The device id is appended to the push REST path. The request is signed with the
            // current user's full bearer string.
            HttpURLConnection connection = (HttpURLConnection) new URL(host.serverUrl() + Csts.PUSH_WS_REST_URL + deviceId).openConnection();
            connection.setRequestProperty("Authorization", UserManager.getInstance(RuntimeEnvironment.getApplication()).getFullBearerAuthString());
            // Any status other than 200 is read as "no such device". Tests use this to wait for a
            // deletion.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // Only the "data" object of the response is returned. Parse and I/O errors become
                // AssertionError in the catch below.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String types(JSONObject device) {
        try {
            // Joins the array with commas, strips the JSON quotes, splits and sorts, so the
            // server's order does not matter. For example, ["b","a"] becomes "b,a" and then "a,b".
            String[] types = device.getJSONArray("notificationTypes").join(",").replace("\"", "").split(",");
            Arrays.sort(types);
            return String.join(",", types);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signingInRegistersTheDeviceWithTheTypesTheRolesAllow() throws Exception {
        host.signedInHome();
        Host.await(() -> push().isPushEnabled());
        // The first device registered gets id 1.
        assertEquals(1, push().getDeviceId());
        assertEquals("camera_down,camera_edge_storage_error,camera_edge_storage_ok,camera_up,generic_aid", types(device(1)));
    }

    @Test
    public void theSwitchesUnregisterRegisterAndChooseTheTypes() throws Exception {
        host.signedInHome();
        Host.await(() -> push().isPushEnabled());
        PushSettingsActivity activity = Host.<PushSettingsActivity>launch(
                new Intent(RuntimeEnvironment.getApplication(), PushSettingsActivity.class)).get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(PushSettingsFragment.TAG);
        SwitchPreference enabled = (SwitchPreference) fragment.findPreference(activity.getString(R.string.pref_push_enabled_key));
        SwitchPreference cameras = (SwitchPreference) fragment.findPreference(activity.getString(R.string.pref_push_cameras_status_key));
        // The server's settings are on the switches once the loading dialog is gone.
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The server log proves that the switches were loaded with a GET of device 1, not from
        // local defaults.
        assertTrue(Host.serverLog.stream().anyMatch(line -> line.contains("GET /vms-portal/vms-api/v1/push/1 ")));
        assertTrue(enabled.isChecked() && cameras.isChecked());

        ScenariosTest.tap(cameras);
        // Turning off camera status leaves only generic_aid, so all four camera types go together.
        Host.await(() -> "generic_aid".equals(types(device(1))));

        ScenariosTest.tap(enabled);
        // Turning push off deletes device 1 on the server.
        Host.await(() -> device(1) == null);
        assertFalse(push().isPushEnabled());

        // Turned on again, the device comes back with the types chosen before.
        ScenariosTest.tap(enabled);
        // Registering again gives a new id, 2, rather than reusing 1.
        Host.await(() -> push().getDeviceId() == 2);
        assertEquals("generic_aid", types(device(2)));
    }

    @Test
    public void aNewTokenReRegistersOnlyWhilePushIsOn() throws Exception {
        host.signedInHome();
        Host.await(() -> push().isPushEnabled());
        VPMessagingService service = Robolectric.setupService(VPMessagingService.class);
        service.onNewToken("second-token");
        // The new token makes a new registration, device 2, which carries the token as its
        // registrationId.
        Host.await(() -> push().getDeviceId() == 2);
        assertEquals("second-token", device(2).getString("registrationId"));

        // Restoring defaults turns push off and removes device 2. After this, a new token must not
        // register.
        push().restoreDefaultSettings();
        Host.await(() -> device(2) == null);
        service.onNewToken("third-token");
        // No registration appears after Host.pass(1000), so device 3 must still be missing.
        Host.pass(1000);
        assertEquals(null, device(3));
    }

    @Test
    public void onlyOperatorsAndViewersMayGetPush() {
        // A mix of viewer roles is allowed, and so is operator alone. Super operator and global
        // administrator are refused, and so is a null role list.
        assertTrue(PushManager.isAllowedForPush(Arrays.asList(Csts.VP_ROLE.ROLE_LIVE_VIEWER, Csts.VP_ROLE.ROLE_VIEWER)));
        assertTrue(PushManager.isAllowedForPush(Collections.singletonList(Csts.VP_ROLE.ROLE_OPERATOR)));
        assertFalse(PushManager.isAllowedForPush(Arrays.asList(Csts.VP_ROLE.ROLE_SUPER_OPERATOR, Csts.VP_ROLE.ROLE_GLOBAL_ADMINISTRATOR)));
        assertFalse(PushManager.isAllowedForPush(null));
    }
}
