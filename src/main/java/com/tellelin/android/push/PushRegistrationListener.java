/*
 * Receives the outcome of device registration, with the server's device record on success.
 */
package com.tellelin.android.push;

import com.tellelin.android.data.MobileDeviceTO;

public interface PushRegistrationListener {
    void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO);
    void onPushRegistrationFailure();
}
