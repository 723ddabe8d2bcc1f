package com.tellelin.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.tellelin.android.R;

public class PermissionUtil {

    private static final String TAG = "PermissionUtil";

    /**
     * Checks only GET_ACCOUNTS. It reports the current state and does not request anything.
     */
    public static boolean isGetContactsPermGranted(Context context) {
        Log.i(TAG, "Checking permissions for Contacts");

        int permission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.GET_ACCOUNTS);


        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Contact permissions have not been granted.
            Log.i(TAG, "Contact permissions has NOT been granted. Requesting permissions.");
            return false;


        } else {
            // Contact permissions are already available.
            Log.i(TAG, "Contact permissions have already been granted. Displaying contact details.");
            return true;
        }


    }

    /**
     * Requests GET_ACCOUNTS with request code 0, so onRequestPermissionsResult must check for 0.
     * When the rationale applies, an indefinite snackbar anchored to view is shown, and only
     * tapping OK issues the request.
     */
    public static void requestContactsPermission(final Activity context, View view) {

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(context,
                        Manifest.permission.GET_ACCOUNTS);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Never ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying contacts permission rationale to provide additional context.");

            Snackbar.make(view, R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.GET_ACCOUNTS},0);
                        }
                    })
                    .show();
        } else {


            // Contact permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.GET_ACCOUNTS},0);
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // An empty array counts as not granted. The system delivers empty results when the
            // request interaction is interrupted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // A single denied entry fails the whole set.
                return false;
            }
        }
        return true;
    }
}
