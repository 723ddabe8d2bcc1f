/*
 * Application subclass that, when the process starts, registers a receiver for connectivity-change
 * broadcasts and records the package name and version code in static fields that other code can
 * read. The receiver instance is kept so other components can reach it through the getter.
 */
package com.tellelin.android;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.tellelin.android.network.NetworkStateReceiver;

public class VPApplication extends Application {

    public static final String LOG_TAG = "VPApplication";

    public static String APP_ID;
    public static int APP_VERSION;

    private NetworkStateReceiver networkStateReceiver;

    private void registerNetworkStateReceiver() {
        // The existing receiver is reused if one was already created, so each call registers the
        // same object.
        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateReceiver();
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerNetworkStateReceiver();
        try {
            APP_ID = getApplicationContext().getPackageName();
            // The version code is read from this package's own PackageInfo. If either lookup
            // throws, the process exits with status 1 instead of running with empty static values.
            APP_VERSION = getApplicationContext().getPackageManager().getPackageInfo(APP_ID, 0).versionCode;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "No good! Was not able to load Package name and version code!!!");
            System.exit(1);
        }
    }

    public NetworkStateReceiver getNetworkStateReceiver(){
        return networkStateReceiver;
    }
}
