package com.tellelin.android.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;

/**
 * This fragment presents the preferences hierarchy (which is defined within an
 * XML) and keeps list preference summaries in sync with their values.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Set only by newInstance. onResume uses it without a null check, so the fragment must be
     * created through newInstance.
     */
    private UserManager userManager;

    private boolean isPushActivated;
    /**
     * Computed by SettingsActivity. When false, onResume disables the push screen entry instead of
     * giving it a summary.
     */
    private boolean isPushFeatureEnabled;

    private String copyright;

    private String version_info;
    /**
     * Inflated in onCreateView and attached to the list as a footer view; configureFooter fills
     * it.
     */
    private View footer;

    /**
     * Attaches a listener so the summary is always updated with the preference
     * value.
     */
    private void bindPreferenceSummaryToValue(final Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);
        // Trigger the listener immediately with the preference's
        // current value.
        onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**
     * Fills the footer views. The logout button is hidden when autologin is on; otherwise it is
     * wired to logout.
     */
    private void configureFooter() {
        if (footer != null) {
            Button logoutButton = (Button) footer.findViewById(R.id.logout_button);
            if (getResources().getBoolean(R.bool.autologin_enabled)) {
                logoutButton.setVisibility(View.GONE);
            } else {
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logout();
                    }
                });
            }

            TextView copyTV = (TextView) footer.findViewById(R.id.label_copyright_logout);
            copyTV.setText(copyright);

            TextView versionTV = (TextView) footer.findViewById(R.id.label_version_info_logout);
            versionTV.setText(version_info);

            // The user line is set only when a current user exists; otherwise the TextView keeps
            // whatever text the layout gives it.
            if (userManager != null && userManager.getCurrentUser() != null) {
                TextView userTV = (TextView) footer.findViewById(R.id.label_user_info_logout);
                userTV.setText(String.format(getResources().getString(R.string.user_info), userManager.getCurrentUser().getUser(),
                        userManager.getCurrentUser().getServer()));

                // Dark footer texts for the "srl" package variant.
                if (getActivity().getPackageName().contains("srl")) {
                    userTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_87));
                    versionTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_87));
                    copyTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_87));
                }
            }
        }
    }

    /**
     * Factory method to return an initialized instance of
     * {@link SettingsFragment}.
     *
     */
    public static SettingsFragment newInstance(boolean isPushActivated, boolean isPushFeatureEnabled, UserManager userManager, String copyright, String version_info) {
        // Each value is copied into a field on the new instance, not into an arguments bundle.
        final SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.isPushActivated = isPushActivated;
        settingsFragment.isPushFeatureEnabled = isPushFeatureEnabled;
        settingsFragment.userManager = userManager;
        settingsFragment.copyright = copyright;
        settingsFragment.version_info = version_info;
        return settingsFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Removes the list dividers. getView is non-null here because onCreateView has already
        // returned the root view.
        final ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setDivider(null);
        list.setDividerHeight(0);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        final Preference directAccessPreference =
                findPreference(getString(R.string.pref_directaccess_key));
        // Binding runs onPreferenceChange once right away, so the summary shows the stored value
        // before any change is made.
        bindPreferenceSummaryToValue(directAccessPreference);

        // Reads the resource flag directly rather than the isPushFeatureEnabled field. When the
        // flag is off, the whole push category is removed from the screen.
        final boolean isPushFeatureEnabled = getResources().getBoolean(R.bool.push_enabled);
        if (!isPushFeatureEnabled) {
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_push_cat_key)));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        // The list is passed as parent only for layout params (attach is false); addFooterView
        // does the actual attaching.
        footer = inflater.inflate(R.layout.footer, lv, false);
        lv.addFooterView(footer);

        return rootView;
    }

    /**
     * Updates the preference's summary to reflect its new value.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object value) {
        // Only list preferences get a summary. Other preference types pass through unchanged, and
        // the change is always accepted.
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            final ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value matches no entry value, and the summary
            // is then cleared. For example, the initial bind with an unset stored value "" gives
            // -1 and a null summary.
            final int index = listPreference.findIndexOfValue(value.toString());

            // Set the summary to reflect the new value.
            preference
                    .setSummary(index >= 0 ? listPreference.getEntries()[index]
                            : null);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Preference preference = findPreference(getString(R.string.pref_push_screen_key));
        // The null check covers a missing push screen entry, such as when the resource flag
        // removed the push category in onCreate.
        if (preference != null) {
            if (isPushFeatureEnabled) {
                if (isPushActivated) {
                    preference.setSummary(R.string.pref_push_screen_enabled_summary);
                } else {
                    preference.setSummary(R.string.pref_push_screen_disabled_summary);
                }
            } else {
                preference.setEnabled(false);
            }
        }

        // Entries are only disabled here and never re-enabled in this class, so a permission
        // granted later shows only after the fragment is rebuilt.
        if (!userManager.isDirectAccessEnabled()) {
            final Preference downloadSection = findPreference(getString(R.string.pref_directaccess_key));
            downloadSection.setEnabled(false);
        }
        if (!userManager.isScenariosManagementEnabled()) {
            final Preference downloadSection = findPreference(getString(R.string.pref_scenario_key));
            downloadSection.setEnabled(false);
        }

        // The footer is null until onCreateView runs; configureFooter repeats this check itself.
        if (footer != null) {
            configureFooter();
        }
    }

    private void logout() {
        userManager.logout();
    }

    /**
     * Called by SettingsActivity.onResume; the value takes effect when this fragment's onResume
     * next sets the summary.
     */
    public void setIsPushActivated(boolean isPushActivated) {
        this.isPushActivated = isPushActivated;
    }
}
