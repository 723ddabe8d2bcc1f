/*
 * Receives the outcome of unregistering this device from push notifications.
 */
package com.tellelin.android.push;

public interface PushUnregistrationListener {
    void onUnregisterPushDeviceDoneSuccessfully();
    void onUnregisterPushDeviceError();
}
