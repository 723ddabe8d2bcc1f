package com.tellelin.android.data;

public enum ConnectionStatus {
    CONNECTED, DISCONNECTED
}
