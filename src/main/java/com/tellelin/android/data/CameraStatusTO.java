package com.tellelin.android.data;

import java.io.Serializable;

public class CameraStatusTO implements Serializable {

    private ConnectionStatus connectionStatus;

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }
}
