package com.tellelin.android.notifications;

import androidx.annotation.StringRes;

import com.tellelin.android.R;

/**
 * Declaration order must match vpSounds in NotificationUtils, which is indexed by ordinal.
 * Constant names must equal the payload's severity value, which is parsed with valueOf.
 */
public enum SeverityType {
    INFORMATION(R.string.info_notification_channel_id, R.string.info_notification_channel_name),
    WARNING(R.string.warning_notification_channel_id, R.string.warning_notification_channel_name),
    ERROR(R.string.error_notification_channel_id, R.string.error_notification_channel_name);

    @StringRes
    private final int notificationChannelIdRes;
    @StringRes
    private final int getNotificationChannelNameRes;

    SeverityType(@StringRes int notificationChannelIdRes, @StringRes int getNotificationChannelNameRes) {
        this.notificationChannelIdRes = notificationChannelIdRes;
        this.getNotificationChannelNameRes = getNotificationChannelNameRes;
    }

    @StringRes
    public int getGetNotificationChannelNameRes() {
        return getNotificationChannelNameRes;
    }

    @StringRes
    public int getNotificationChannelIdRes() {
        return notificationChannelIdRes;
    }
}
