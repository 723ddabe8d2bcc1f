package com.tellelin.android.exceptions;

/**
 * No other streaming parameters are left to try.
 */
public class StreamingParamsNotFoundException extends Exception {
}
