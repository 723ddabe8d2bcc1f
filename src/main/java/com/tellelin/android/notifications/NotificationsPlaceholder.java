/*
 * Declares an empty final class with no members or behaviour.
 */
package com.tellelin.android.notifications;

public final class NotificationsPlaceholder {
}
