/*
 * Hosts PushSettingsFragment and carries out its requests. It shows and hides a single progress
 * dialog around loading. Switching the master push switch on starts registration through
 * FCMHelper, and switching it off unregisters through PushManager with this activity as the dialog
 * owner. The toolbar's up arrow simply finishes the activity.
 */
package com.tellelin.android.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.notifications.FCMHelper;
import com.tellelin.android.push.PushManager;

public class PushSettingsActivity extends AppCompatActivity implements PushSettingsFragment.OnSettingsFragmentInteraction {
    private static final String TAG_LOGS = "PushSettingsActivity";

    private ProgressDialog progressDialog;
    private UserManager userManager;
    private PushManager pushManager;
    private PushSettingsFragment mPushSettingsFragment;


    /**
     * Hide loading screen
     */
    private void dismissLoadingIndicator() {
        // Nulling the field lets the next showLoadingIndicator create a fresh dialog. Calling this
        // with nothing shown does nothing, so an end call without a matching start is harmless.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }


    /**
     * Shows loading indicator.
     */
    private void showLoadingIndicator(int reason) {
        // Only one dialog is shown at a time; a second start while loading keeps the first
        // message. reason is a string resource id.
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, null, getResources().getString(reason), true, false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_settings);
        userManager = UserManager.getInstance(getApplicationContext());
        pushManager = PushManager.getInstance(getApplicationContext());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // add back arrow to toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPushSettingsFragment = PushSettingsFragment.newInstance();

        // Uses the platform fragment manager because PushSettingsFragment extends the platform
        // PreferenceFragment, not an AndroidX fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, mPushSettingsFragment, PushSettingsFragment.TAG)
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStartingLoading(int reason) {
        showLoadingIndicator(reason);
    }

    @Override
    public void onEndingLoading() {
        dismissLoadingIndicator();
    }


    @Override
    public void onLocalPushSettingActivated() {
        FCMHelper.registerToBackendInBackground(this);
    }


    @Override
    public void onLocalPushSettingDeactivated() {
        // Passing this activity makes PushManager show its own progress dialog and restart this
        // activity if unregistration fails.
        pushManager.unregisterFromPush(this);
    }
}
