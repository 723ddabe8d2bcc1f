/*
 * Fetches the scenarios that can be activated from the server on every resume and on
 * swipe-to-refresh, and shows each one as a switch in a preference category. Turning a switch on
 * or off sends an activate or deactivate request. The later callback sets the switch to the
 * server's outcome while the change listener is detached, so that setting the value does not fire
 * another request. A selected customer id above zero routes the list request through the customer
 * task object; otherwise it goes through the generic scenario task object. The host activity must
 * implement the nested interface, which shows and hides loading around each list load and reports
 * an empty list. Pending requests are cancelled in onPause.
 */
package com.tellelin.android.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellelin.android.R;
import com.tellelin.android.common.CustomSwitchPreference;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.ScenarioWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import java.util.List;

/**
 * This fragment shows scenarios preferences only.
 */
public class ScenariosSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, GetActivableScenariosWSListener, ToggleScenarioWSListener {
    public static final String TAG = ScenariosSettingsFragment.class.getSimpleName();
    private FilterManager filterManager;
    private CustomerWSAsyncTasks customerAsyncTasks;
    private ScenarioWSAsyncTasks scenarioWSAsyncTasks;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Host activity, set in onAttach. Each list load calls toggleLoadingIndicator once when it
     * starts and once in either the success or the failure callback.
     */
    private OnScenarioSettingsFragmentInteraction mListener;
    /**
     * Last list rendered. Its indexes match each switch's order, which is how onPreferenceChange
     * maps a switch back to its scenario.
     */
    private List<ScenarioTO> scenarios;

    /**
     * Rebuilds the category from scratch. removeAll drops the previous switches, so a refresh does
     * not add duplicates. The title includes the customer name only when a customer is selected.
     */
    private void addScenarioSettings(final List<ScenarioTO> scenariosList) {
        scenarios = scenariosList;
        PreferenceCategory scenariosPrefCat =
                (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.pref_scenario_key));
        scenariosPrefCat.removeAll();
        if (filterManager.getSelectedCustomerName() != null) {
            scenariosPrefCat.setTitle(
                    String.format(getString(R.string.pref_scenario_with_customer_title),
                            filterManager.getSelectedCustomerName()));
        }
        for (int i = 0; i < scenariosList.size(); i++) {
            final SwitchPreference pref = createSwitchPreferenceForScenario(getActivity(), scenariosList.get(i));
            pref.setChecked(scenariosList.get(i).isActive());
            // Order equals the list index. For example, the third scenario gets order 2, and
            // onPreferenceChange later reads scenarios.get(2) for it.
            pref.setOrder(i);
            pref.setOnPreferenceChangeListener(this);
            scenariosPrefCat.addPreference(pref);
            // Re-applies the state with the listener detached. This works only after
            // addPreference, because findPreference must be able to locate the key.
            updateSwitchValueWithoutCallback(pref.getKey(), scenariosList.get(i).isActive());
        }
    }


    @NonNull
    private SwitchPreference createSwitchPreferenceForScenario(final Context context, final
    ScenarioTO scenario) {
        final SwitchPreference pref = new CustomSwitchPreference(context);
        // The key is the prefix plus the id; for example, id 42 gives "SCENARIO_KEY_ID_42". The
        // key travels with each toggle request and comes back in the callbacks to find the switch.
        pref.setKey("SCENARIO_KEY_ID_" + scenario.getScenarioId());
        pref.setTitle(scenario.getName());
        pref.setSummary(scenario.getDescription());
        return pref;
    }

    private void loadScenariosFromServer() {
        // Shows the indicator before the request; the matching hide is in
        // onGetActivableScenariosSuccesfully or onGetActivableScenariosFailure.
        mListener.toggleLoadingIndicator();
        if (filterManager.getSelectedCustomerId() > 0) {
            customerAsyncTasks.getActivableScenarios(filterManager.getSelectedCustomerId(), this);
        } else {
            scenarioWSAsyncTasks.getActivableScenarios(this);
        }
    }

    /**
     * Sets a switch without running onPreferenceChange, which would send another request: detach
     * the listener, set the value, reattach. A key with no matching switch, for example after the
     * list was rebuilt, is ignored.
     */
    private void updateSwitchValueWithoutCallback(final String keyId, final boolean value) {
        final SwitchPreference pref = (SwitchPreference) findPreference(keyId);
        if (pref != null) {
            pref.setOnPreferenceChangeListener(null);
            pref.setChecked(value);
            pref.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onActivateFailure(@NonNull String keyId) {
        Log.e(TAG, String.format("onActivateFailure for %s key", keyId));
        // The switch flipped on before the request was sent, so a failed activation puts it back
        // to off.
        updateSwitchValueWithoutCallback(keyId, false);
        toaster(R.string.toggle_scenario_failure,false);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Enforces the host contract as soon as the fragment attaches. A host that lacks the
        // interface gets a RuntimeException here, instead of a failure at the first callback.
        if (activity instanceof OnScenarioSettingsFragmentInteraction) {
            mListener = (OnScenarioSettingsFragmentInteraction) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnScenarioSettingsFragmentInteraction");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // load preferences from resource
        addPreferencesFromResource(R.xml.scenarios_preferences);
        filterManager = FilterManager.getInstance(getActivity().getApplicationContext());
        customerAsyncTasks = new CustomerWSAsyncTasks(getActivity().getApplicationContext());
        scenarioWSAsyncTasks = new ScenarioWSAsyncTasks(getActivity().getApplicationContext());
    }

    @Override
    public void onDeactivateFailure(@NonNull String keyId) {
        Log.e(TAG, String.format("onDeactivateFailure for %s key", keyId));
        // A failed deactivation puts the switch back to on, mirroring onActivateFailure.
        updateSwitchValueWithoutCallback(keyId, true);
        toaster(R.string.toggle_scenario_failure,false);
    }

    @Override
    public void onGetActivableScenariosFailure() {
        Log.e(TAG, "onGetActivableScenariosFailure with %s scenarios");
        // Closes the dialog opened by loadScenariosFromServer, then tells the user the list could
        // not be fetched.
        mListener.toggleLoadingIndicator();
        toaster(R.string.scenario_list_no_retrieved, false);
    }

    @Override
    public void onGetActivableScenariosSuccesfully(@NonNull final List<ScenarioTO> scenarios) {
        Log.v(TAG, String.format("onGetActivableScenariosSuccesfully with %s scenarios", scenarios.size()));
        // The indicator is hidden first. An empty result leaves the previously shown switches in
        // place and only asks the host to report it; a non-empty result rebuilds the category.
        mListener.toggleLoadingIndicator();
        if (scenarios.isEmpty()) {
            mListener.onScenarioListEmpty();
        } else {
            addScenarioSettings(scenarios);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels in-flight list and toggle requests when the fragment leaves the foreground;
        // onResume starts a fresh load.
        customerAsyncTasks.cancelTasks();
        scenarioWSAsyncTasks.cancelTasks();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof CustomSwitchPreference) {
            final ScenarioTO scenario = scenarios.get(preference.getOrder());
            if ((Boolean) newValue) {
                scenarioWSAsyncTasks.activateScenario(scenario.getScenarioId(), preference.getKey(), this);
            } else {
                scenarioWSAsyncTasks.deactivateScenario(scenario.getScenarioId(), preference.getKey(), this);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load on every resume means the list is refreshed each time the screen returns to the
        // foreground.
        loadScenariosFromServer();

    }

    @Override
    public void onScenariosActivedSuccessfully(@NonNull String keyId) {
        Log.v(TAG, String.format("onScenariosActivedSuccessfully for %s key", keyId));
        // Confirms the on state the switch already took in onPreferenceChange.
        updateSwitchValueWithoutCallback(keyId, true);
    }

    @Override
    public void onScenariosDeactivedSuccessfully(@NonNull String keyId) {
        Log.v(TAG, String.format("onScenariosDeactivedSuccessfully for %s key", keyId));
        updateSwitchValueWithoutCallback(keyId, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This layout must contain the swipe refresh view that onViewCreated looks up by id.
        return inflater.inflate(R.layout.fragment_scenarios_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.scenario_swipe_refresh_layout);
        // Pull-to-refresh runs the same load as onResume. The swipe spinner is cleared at once, so
        // only the host's loading dialog shows progress.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadScenariosFromServer();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void toaster(final int messageId, final boolean isLong) {
        Toast.makeText(getActivity(), messageId, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /*
 * Callback interface that owning Activities must implement
 */
    public interface OnScenarioSettingsFragmentInteraction {
        void onScenarioListEmpty();

        void toggleLoadingIndicator();
    }

}
