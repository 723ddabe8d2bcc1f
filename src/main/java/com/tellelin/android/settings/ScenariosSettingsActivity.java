/*
 * Hosts the scenario preference fragment under a toolbar with an up arrow, and is that fragment's
 * callback target. The fragment shows or hides a blocking progress dialog through
 * toggleLoadingIndicator around each scenario load. When the server returns no scenarios, the
 * fragment asks this activity for an indefinite snackbar. The fragment is placed in the same
 * container view that later anchors that snackbar.
 */
package com.tellelin.android.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.tellelin.android.R;

public class ScenariosSettingsActivity extends AppCompatActivity
        implements ScenariosSettingsFragment.OnScenarioSettingsFragmentInteraction {
    private static final String TAG = ScenariosSettingsActivity.class.getSimpleName();
    private LinearLayout mLayout;
    /**
     * Non-null exactly while the loading dialog is on screen. toggleLoadingIndicator uses this to
     * choose between show and dismiss, so callers must pair each show call with one hide call.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenarios_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mLayout = (LinearLayout) findViewById(R.id.container);

        // The fragment goes into the container that mLayout points to, which onScenarioListEmpty
        // uses as the snackbar anchor.
        getFragmentManager().beginTransaction().add(R.id.container, new ScenariosSettingsFragment(), ScenariosSettingsFragment.TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) just finishes this activity and does not
        // navigate to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void toggleLoadingIndicator() {
        if (progressDialog == null) {
            // Indeterminate and not cancelable, so back cannot dismiss it; only the next toggle
            // call removes it and clears the field.
            progressDialog =
                    ProgressDialog.show(this, null, getResources().getString(R.string.loading_scenario), true,
                            false);
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void toaster(final int messageId, final boolean isLong) {
        Toast.makeText(getApplicationContext(), messageId, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScenarioListEmpty() {
        // LENGTH_INDEFINITE keeps the message visible until it is dismissed or replaced, so the
        // user still sees it after the loading dialog closes.
        Snackbar snackbar = Snackbar
                .make(mLayout, getString(R.string.list_scenario_empty_msg),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
    }
}
