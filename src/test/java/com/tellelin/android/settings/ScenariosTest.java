/*
 * Checks the scenario settings screen, where each activable scenario is a switch. openScenarios()
 * launches the screen and waits for the category to be filled from the server. tap() clicks a
 * switch through its list row, as a user would. The tests cover a change that the server keeps, a
 * change that fails and is undone, and the list scoped to a selected customer.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellelin.android.Host;
import com.tellelin.android.R;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.rest.parsers.CustomerWSParsers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Activable scenarios as switches, turned on and off at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenariosTest {
    @Rule
    public final Host host = new Host();

    private static PreferenceCategory openScenarios() {
        ScenariosSettingsActivity activity = Host.<ScenariosSettingsActivity>launch(
                new Intent(RuntimeEnvironment.getApplication(), ScenariosSettingsActivity.class)).get();
        // The fragment is found by its tag, and its view must sit in the activity's container.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(ScenariosSettingsFragment.TAG);
        assertEquals(activity.findViewById(R.id.container), fragment.getView().getParent());
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference(fragment.getString(R.string.pref_scenario_key));
        // Scenarios load from the server after launch, so this waits until at least one switch
        // exists.
        Host.await(() -> category.getPreferenceCount() > 0);
        return category;
    }

    private static ListView list(Preference preference) {
        // The preference's context is the hosting activity, so its list of rows can be looked up
        // by the standard list id.
        return ((Activity) preference.getContext()).findViewById(android.R.id.list);
    }

    /**
     * Clicks the list row that shows this switch, so the preference handles it as a real tap. It
     * throws AssertionError if no row holds it. PushSettingsTest uses it as well.
     */
    static void tap(SwitchPreference preference) {
        ListView list = list(preference);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("Not shown: " + preference.getTitle());
    }

    @Test
    public void theSwitchesActivateAndDeactivateScenariosAtTheServer() throws Exception {
        host.signedInHome();
        PreferenceCategory category = openScenarios();
        // Three scenarios are listed. Night mode is off and the second switch is on.
        assertEquals(3, category.getPreferenceCount());
        SwitchPreference night = (SwitchPreference) category.getPreference(0);
        SwitchPreference holiday = (SwitchPreference) category.getPreference(1);
        assertEquals("Night mode", night.getTitle());
        assertFalse(night.isChecked());
        assertTrue(holiday.isChecked());

        tap(night);
        tap(holiday);
        SwipeRefreshLayout refresh = ((ScenariosSettingsActivity) night.getContext()).findViewById(R.id.scenario_swipe_refresh_layout);
        // Calls the pull-to-refresh listener directly, read from the private "mListener" field, so
        // the switches are rebuilt from the server.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The refresh replaces the preference objects. A new object at index 0 shows the reload
        // has happened.
        Host.await(() -> category.getPreference(0) != night);
        // The states are now swapped, which proves the server kept both taps.
        assertTrue(((SwitchPreference) category.getPreference(0)).isChecked());
        assertFalse(((SwitchPreference) category.getPreference(1)).isChecked());
    }

    @Test
    public void aSwitchTheServerCouldNotChangeGoesBack() throws Exception {
        host.signedInHome();
        SwitchPreference night = (SwitchPreference) openScenarios().getPreference(0);
        host.stopServer();
        // With the server down, the tap shows its new state at once, so isChecked() is true right
        // after it.
        tap(night);
        assertTrue(night.isChecked());
        // When the request fails, the switch turns back off and a failure toast is shown.
        Host.await(() -> !night.isChecked());
        assertEquals(night.getContext().getString(R.string.toggle_scenario_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withACustomerSelectedItsScenariosAreListed() throws Exception {
        host.signedInHome();
        // Selects a customer parsed from a one-item organization tree in JSON, with no group.
        FilterManager.getInstance(RuntimeEnvironment.getApplication()).setSelection(CustomerWSParsers
                .parseGetOrganizationGroupsTreeTOResponse("{\"data\":[{\"organizationId\":30,\"name\":\"Northwind Storage\"}]}")
                .get(0), null);
        PreferenceCategory category = openScenarios();
        // With the customer selected, only that customer's single scenario is listed, and the
        // category title includes the customer's name.
        assertEquals(1, category.getPreferenceCount());
        assertEquals("Deliveries", category.getPreference(0).getTitle());
        assertEquals(category.getContext().getString(R.string.pref_scenario_with_customer_title, "Northwind Storage"),
                category.getTitle());
    }
}
