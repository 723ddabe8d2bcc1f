/*
 * Lists the three severities a push can carry, each tied to string resources for its notification
 * channel id and channel name. FCMHelper turns each constant into a channel, and
 * VPMessagingService maps the payload's severity text to a constant with valueOf, so constant
 * names must match the sent text exactly. NotificationUtils picks sounds by ordinal, which makes
 * declaration order significant too.
 */
package com.tellelin.android.notifications;

import androidx.annotation.StringRes;

import com.tellelin.android.R;

public enum SeverityType {
    INFORMATION(R.string.info_notification_channel_id, R.string.info_notification_channel_name),
    WARNING(R.string.warning_notification_channel_id, R.string.warning_notification_channel_name),
    ERROR(R.string.error_notification_channel_id, R.string.error_notification_channel_name);

    @StringRes
    private final int notificationChannelIdRes;
    @StringRes
    private final int notificationChannelNameRes;

    SeverityType(@StringRes int notificationChannelIdRes, @StringRes int notificationChannelNameRes) {
        this.notificationChannelIdRes = notificationChannelIdRes;
        this.notificationChannelNameRes = notificationChannelNameRes;
    }

    @StringRes
    public int getNotificationChannelNameRes() {
        return notificationChannelNameRes;
    }

    @StringRes
    public int getNotificationChannelIdRes() {
        return notificationChannelIdRes;
    }
}
