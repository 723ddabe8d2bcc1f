package com.tellelin.android.data.enums;

/**
 * Format of an overlay's data.
 */
public enum OverlayType {
    SVG
}
