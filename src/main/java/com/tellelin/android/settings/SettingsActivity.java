package com.tellelin.android.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.push.PushManager;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity {
    private final static String TAG = SettingsActivity.class.getSimpleName();
    private PushManager pushManager;
    private UserManager userManager;
    /**
     * Kept so that onResume can update the fragment's push state.
     */
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        userManager = UserManager.getInstance(getApplicationContext());
        pushManager = PushManager.getInstance(getApplicationContext());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        boolean isAutologinEnabled = getResources().getBoolean(R.bool.autologin_enabled);
        boolean isPushFeatureEnabled = getResources().getBoolean(R.bool.push_enabled);
        // Autologin turns push off even when the resource flag is on.
        isPushFeatureEnabled = isPushFeatureEnabled && !isAutologinEnabled;
        // The last condition holds if the user's roles allow push or if push is already enabled.
        // For example, push_enabled true, autologin false, roles not allowed, push currently
        // enabled gives true.
        isPushFeatureEnabled = isPushFeatureEnabled && (PushManager.isAllowedForPush(userManager.getRoles()) || pushManager.isPushEnabled());

        // The app name comes from the manifest label resource, so it matches the launcher name.
        String appName = getApplicationContext().getString(getApplicationInfo().labelRes);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        String copyright = String.format(getResources().getString(R.string.copyright), appName, year);

        // Stays empty if the package lookup fails, so the footer version label then shows an empty
        // string.
        String version_info = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The template receives both the versionName string and the numeric versionCode.
            version_info = String.format(getResources().getString(R.string.app_version), packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Display the fragment as the main content.
        mSettingsFragment = SettingsFragment.newInstance(pushManager.isPushEnabled(), isPushFeatureEnabled, userManager, copyright, version_info);
        // replace swaps out any fragment already in content_frame rather than stacking another
        // one.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mSettingsFragment, SettingsFragment.TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores the current push state in the fragment; the fragment reads it in its own onResume
        // to choose the push summary.
        mSettingsFragment.setIsPushActivated(pushManager.isPushEnabled());
    }

}
