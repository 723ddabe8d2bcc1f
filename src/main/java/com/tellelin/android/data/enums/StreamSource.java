package com.tellelin.android.data.enums;

/**
 * Where a stream comes from: the cloud recorder or the camera's edge storage.
 */
public enum StreamSource {
    CLOUD, EDGE
}
