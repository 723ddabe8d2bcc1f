package com.tellelin.android.ptz;

/**
 * Declares an empty final class with no members.
 */
public final class PTZUtils {
}
