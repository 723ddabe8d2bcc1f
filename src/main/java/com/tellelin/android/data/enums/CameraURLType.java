package com.tellelin.android.data.enums;

/**
 * Protocol of a stream URL. The constant name is a path segment of the live-stream request.
 */
public enum CameraURLType {
    RTSP, HTTP
}
