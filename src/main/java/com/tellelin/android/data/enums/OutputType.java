package com.tellelin.android.data.enums;

/**
 * How a camera output is triggered: a pulse that opens or a pulse that closes the contact.
 */
public enum OutputType {
    PULSE_OPEN, PULSE_CLOSED
}
