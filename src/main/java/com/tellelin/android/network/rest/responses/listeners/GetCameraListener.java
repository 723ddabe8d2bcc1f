/*
 * Reports one CameraTO on success, or a string resource id on failure; same signatures as
 * GetItemCameraListener.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.StringRes;

import com.tellelin.android.data.CameraTO;

public interface GetCameraListener {
    void onCameraRetrievedSuccessfully(CameraTO camera);

    void onCameraRetrievedFailure(@StringRes int message);
}
