package com.tellelin.android.data.enums;

public enum PushDeviceType {
    ANDROID
}
