/*
 * Holds the shared vibration pattern and maps each SeverityType to a raw sound resource, returned
 * as an android.resource URI for notifications and channels.
 */
package com.tellelin.android.notifications;

import android.content.Context;
import android.net.Uri;

import com.tellelin.android.R;

public class NotificationUtils {

    /** Constants */
    public static final long[] vibratePattern = {0, 500, 200, 500};

    /** Notification sounds, indexed by severity type ordinal */
    private static final int[] vpSounds = new int[]{
            R.raw.i,
            R.raw.w,
            R.raw.e
    };

    /**
     * Indexes vpSounds by ordinal, so its three entries must stay in SeverityType's declaration
     * order.
     */
    public static Uri getNotificationSound(Context context, SeverityType severityType) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + vpSounds[severityType.ordinal()]);
    }

}
