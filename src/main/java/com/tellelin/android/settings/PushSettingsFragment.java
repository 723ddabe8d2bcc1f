/*
 * Preference screen for push. It loads the switches from XML, enables or disables them by user
 * role, and on creation asks PushManager for the remote settings, showing them when they arrive.
 * Toggling the master switch is handed to the hosting activity to register or unregister. Toggling
 * a category switch goes straight to PushManager.updateDeviceSettings. Results come back through
 * the PushSettingsListener methods, which update the switches and end the host's loading
 * indicator. The host must implement OnSettingsFragmentInteraction; onAttach checks this before
 * onCreate relies on it.
 */
package com.tellelin.android.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.common.CustomSwitchPreference;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.ui.OkAlert;

import java.util.List;

public class PushSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, PushSettingsListener {

    // Constants
    public static final String TAG = PushSettingsFragment.class.getSimpleName();

    // State
    private UserManager userManager;
    private PushManager pushManager;
    private OnSettingsFragmentInteraction mListener;

    /**
     * Binds all preferences.
     * At this level, we can obtain the current user's roles to check if allowed to receive push. Otherwise, we disable the
     * push toggle button.
     */
    private void bindAllPreferences() {
        List<Csts.VP_ROLE> userRoleList = userManager.getRoles();

        SwitchPreference pushPreference = (SwitchPreference) findPreference(getString(R.string.pref_push_enabled_key));
        // A switch that is already on stays usable even for a disallowed role, so it can still be
        // turned off; only a switch that is off gets disabled. When the master switch is disabled,
        // neither category switch gets a listener.
        if (!pushPreference.isChecked() && !PushManager.isAllowedForPush(userRoleList)) {
            Preference pref = findPreference(getString(R.string.pref_push_enabled_key));
            pref.setEnabled(false);

        } else {
            pushPreference.setOnPreferenceChangeListener(this);

            SwitchPreference aidDetectionPushPreference = (SwitchPreference) findPreference(getString(R.string.pref_push_aid_detection_key));
            // Same rule for each category: a switch is disabled only when it is off and the role
            // is not whitelisted.
            if (!aidDetectionPushPreference.isChecked() && !PushManager.isAllowedForAidDetectionPush(userRoleList)) {
                Preference pref2 = aidDetectionPushPreference;
                pref2.setEnabled(false);
            } else {
                aidDetectionPushPreference.setOnPreferenceChangeListener(this);
            }

            SwitchPreference cameraStatusPushPreference = (SwitchPreference) findPreference(getString(R.string.pref_push_cameras_status_key));
            if (!cameraStatusPushPreference.isChecked() && !PushManager.isAllowedForCameraStatusPush(userRoleList)) {
                Preference pref3 = cameraStatusPushPreference;
                pref3.setEnabled(false);
            } else {
                cameraStatusPushPreference.setOnPreferenceChangeListener(this);
            }

        }
    }

    /**
     * Overwrites the push setting gui with the remote settings of the server.
     *
     * @param pushSettingsDTO
     */
    private void overwritePushSettings(PushSettingsDTO pushSettingsDTO) {
        // Afterwards, listeners are attached to both category switches, even to one that
        // bindAllPreferences had disabled and left without a listener.
        SwitchPreference cameraStatusPref = (SwitchPreference) findPreference(getString(R.string.pref_push_cameras_status_key));
        SwitchPreference aidDetectionPref = (SwitchPreference) findPreference(getString(R.string.pref_push_aid_detection_key));

        // avoid to call onPreferenceChange when nested changing values.
        cameraStatusPref.setOnPreferenceChangeListener(null);
        aidDetectionPref.setOnPreferenceChangeListener(null);

        cameraStatusPref.setChecked(pushSettingsDTO.isCameraConnectionStatus());
        aidDetectionPref.setChecked(pushSettingsDTO.isAidDetections());

        // set preference listeners again.
        cameraStatusPref.setOnPreferenceChangeListener(this);
        aidDetectionPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Fails at attach time, so mListener is set before onCreate and the callbacks use it.
        if (context instanceof OnSettingsFragmentInteraction) {
            mListener = (OnSettingsFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instantiate managers
        userManager = UserManager.getInstance(getActivity());
        pushManager = PushManager.getInstance(getActivity());

        // Preferences must be loaded before bindAllPreferences, since findPreference returns null
        // until then.
        addPreferencesFromResource(R.xml.push_preferences);
        bindAllPreferences();

        // get remote push settings
        if (isNetworkAvailable()) {
            // The loading dialog opened here is closed by whichever listener callback the remote
            // fetch ends in.
            mListener.onStartingLoading(R.string.updating_push_settings);
            pushManager.getRemoteDeviceSettings(this);

        } else {
            // When offline, the screen keeps the locally stored values and no loading indicator is
            // shown.
            new OkAlert(this.getActivity(), R.string.no_network_connection, false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference set in onAttach.
        mListener = null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only CustomSwitchPreference instances trigger network work; a change to any other
        // preference is accepted as is.
        if (preference instanceof CustomSwitchPreference) {
            if (!isNetworkAvailable()) {
                new OkAlert(this.getActivity(), R.string.no_network_connection, false);
                // Returning false rejects the toggle, so the switch keeps its old value while
                // offline.
                return false;
            }
            if (preference.getKey().equals(getString(R.string.pref_push_enabled_key))) {
                if ((boolean) newValue) {
                    // The master switch is routed to the host activity. Returning true afterwards
                    // lets the framework store the new value before registration or unregistration
                    // completes.
                    mListener.onLocalPushSettingActivated();
                } else {
                    mListener.onLocalPushSettingDeactivated();
                }

            } else {
                // Category switches go to PushManager, which sends a request only when the stored
                // value differs, passing this fragment as the listener.
                pushManager.updateDeviceSettings(preference.getKey(), (boolean) newValue, this);

            }
        }
        return true;
    }

    /**
     * Will return the view for the push settings menu.
     *
     * @param inflater           {@link LayoutInflater} used to inflate the layout
     * @param container          {@link ViewGroup} container in which these elements will be inserted
     * @param savedInstanceState {@link Bundle} previously saved state
     * @return inflated {@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push_settings, container, false);
    }

    @Override
    public void onPushSettingsSynchronized(PushSettingsDTO pushSettingsDTO, boolean directlyFromBackend) {
        Log.d(TAG, "onPushSettingsSynchronized");
        // Loads the given values into the category switches with their change listeners detached,
        // then closes the loading dialog.
        overwritePushSettings(pushSettingsDTO);
        mListener.onEndingLoading();
    }

    @Override
    public void onPushSettingsUpdateFailed(String resourceKey) {
        Log.d(TAG, "onPushSettingsUpdateFailed");

        // The key identifies which switch to flip back. Since onPreferenceChange returned true,
        // the rejected value was already stored, so inverting the check restores the previous
        // state.
        TwoStatePreference pref = (SwitchPreference) findPreference(resourceKey);
        pref.setChecked(!pref.isChecked());

        mListener.onEndingLoading();
        toaster(R.string.settings_update_failed_msg, false);
    }

    @Override
    public void onPushSettingsUpdateSuccessfully(PushSettingsDTO pushSettingsDTO) {
        Log.d(TAG, "onPushSettingsUpdateSuccessfully");
        // Closes the dialog if one is open. Category toggles open none, which
        // dismissLoadingIndicator tolerates.
        mListener.onEndingLoading();
    }

    @Override
    public void onRemotePushSettingsNotAccessible(PushSettingsDTO pushSettingsDTO) {
        Log.d(TAG, "onRemotePushSettingsNotAccessible");

        // The remote values are not applied, so the switches keep their local state.
        mListener.onEndingLoading();
        toaster(R.string.settings_remote_unavailable_msg, false);
    }


    /**
     * Force value for push enabled button.
     *
     * @param enabled
     */
    public void tooglePushSettings(boolean enabled) {
        SwitchPreference pushEnabledPref = (SwitchPreference) findPreference(getString(R.string.pref_push_enabled_key));
        // The listener is detached so that forcing the value does not trigger registration or
        // unregistration through onPreferenceChange.
        pushEnabledPref.setOnPreferenceChangeListener(null);
        if (enabled) {
            pushEnabledPref.setChecked(true);
        } else {
            pushEnabledPref.setChecked(false);
        }
        pushEnabledPref.setOnPreferenceChangeListener(this);
    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(this.getActivity());
    }

    /**
     * Create a new instance of {@link PushSettingsFragment}
     *
     * @return {@link PushSettingsFragment} instance
     */
    public static PushSettingsFragment newInstance() {
        return new PushSettingsFragment();
    }

    private void toaster(int stringID, boolean longlength) {
        Toast.makeText(getActivity(), stringID, longlength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the given push settings locally if they differ from the saved ones.
     *
     * @param pushSettingsDTO
     */
    public void updateLocalPushSettings(PushSettingsDTO pushSettingsDTO, long deviceID) {
        // Passes this fragment as the callback, so both changed and unchanged settings end in
        // onPushSettingsSynchronized and the switches are refreshed.
        pushManager.updateLocalPushSettings(pushSettingsDTO, deviceID, this);
    }

    /**
     * Contract the hosting activity fulfils: showing and hiding a loading indicator for a string
     * resource reason, and acting on the master push switch turning on or off.
     */
    public interface OnSettingsFragmentInteraction {
        void onStartingLoading(int reason);

        void onEndingLoading();

        void onLocalPushSettingActivated();

        void onLocalPushSettingDeactivated();
    }
}
