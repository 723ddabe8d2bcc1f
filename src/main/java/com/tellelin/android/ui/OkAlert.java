/*
 * Shows a message dialog with a single Ok button as soon as it is constructed; messageId is a
 * string resource, and when finish is true, pressing Ok finishes the given activity.
 */
package com.tellelin.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class OkAlert {
    public OkAlert(final Activity activityToFinish, int messageId, final boolean finish) {
        // No dialog is built for a null or finishing activity.
        if (activityToFinish == null || activityToFinish.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityToFinish);

        final String message = activityToFinish.getResources().getString(messageId);

        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (finish) activityToFinish.finish();
            }
        });

        builder.show();
    }
}
