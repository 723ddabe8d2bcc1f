/*
 * Drives the settings screen under Robolectric by having the Host rule give a signed-in home
 * activity, clicking its settings menu item and probing the fragment found by
 * SettingsFragment.TAG. openSettings is the shared way in, and position turns a preference into
 * its row so clicks go through the list as a user's would. The test checks the connection type's
 * summary and the mode DirectAccessManager then reports, toggles thumbnails, follows the scenarios
 * entry and reads the footer's user and version labels.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.player.managers.DirectAccessManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen: connection type, thumbnails, the push and scenario entries, the footer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final Host host = new Host();

    /**
     * The menu click starts SettingsActivity, and launchNext hands back that started activity so
     * its fragment manager can be searched by tag.
     */
    static PreferenceFragment openSettings(Host host, ActivityController<HomeActivity> home) {
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Host.<SettingsActivity>launchNext().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /**
     * Compares the list's items by identity rather than key, and fails the test with the
     * preference's key when it has no row.
     */
    private static int position(PreferenceFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                return i;
            }
        }
        throw new AssertionError("Not shown: " + preference.getKey());
    }

    @Test
    public void connectionTypeThumbnailsAndEntriesAreThere() throws Exception {
        ActivityController<HomeActivity> home = host.signedInHome();
        PreferenceFragment fragment = openSettings(host, home);
        ListView list = fragment.getView().findViewById(android.R.id.list);

        ListPreference connection = (ListPreference) fragment.findPreference(fragment.getString(R.string.pref_directaccess_key));
        // Before any choice the summary shows the best-connection text.
        assertEquals(fragment.getString(R.string.settings_direct_access_best), connection.getSummary());
        // What the connection type dialog does when "Local network" is picked.
        if (connection.getOnPreferenceChangeListener().onPreferenceChange(connection, "LAN")) {
            // The value is set only when the change listener accepts it, as the dialog would; a
            // rejected value would leave the summary unchanged and the next check failing.
            connection.setValue("LAN");
        }
        assertEquals(fragment.getString(R.string.settings_direct_access_lan), connection.getSummary());
        // Reading the mode back through the manager shows the choice reached it, not just the
        // preference's summary.
        assertEquals(Csts.CommunicationType.LAN,
                DirectAccessManager.getInstance(fragment.getActivity()).getCurrentComTypeToUse(false, null));

        SwitchPreference thumbnails = (SwitchPreference) fragment.findPreference(fragment.getString(R.string.pref_thumbnails_enabled_key));
        assertTrue(thumbnails.isChecked());
        // Clicking the switch's row flips it from its default of on to off.
        list.performItemClick(null, position(fragment, thumbnails), 0);
        assertFalse(thumbnails.isChecked());

        Preference push = fragment.findPreference(fragment.getString(R.string.pref_push_screen_key));
        assertTrue(push.isEnabled());
        assertEquals(PushSettingsActivity.class.getName(), push.getIntent().getComponent().getClassName());
        Preference scenarios = fragment.findPreference(fragment.getString(R.string.pref_scenario_key));
        assertTrue(scenarios.isEnabled());
        // Only the scenarios entry is clicked through; the push entry is checked for the intent it
        // carries.
        list.performItemClick(null, position(fragment, scenarios), 0);
        Intent next = Host.nextStartedActivity();
        assertEquals(ScenariosSettingsActivity.class.getName(), next.getComponent().getClassName());

        TextView user = fragment.getView().findViewById(R.id.label_user_info_logout);
        assertNotNull(user);
        // The footer's user line combines the signed-in account with the Host's server URL.
        assertEquals(fragment.getString(R.string.user_info, "ada.keller@example.org", host.serverUrl()), user.getText().toString());
        assertEquals(fragment.getString(R.string.app_version, "3.9.11", 1123),
                ((TextView) fragment.getView().findViewById(R.id.label_version_info_logout)).getText().toString());
    }
}
