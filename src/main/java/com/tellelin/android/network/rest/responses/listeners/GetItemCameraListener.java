/*
 * Reports one CameraTO on success, or a string resource id on failure; same signatures as
 * GetCameraListener.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.StringRes;

import com.tellelin.android.data.CameraTO;

public interface GetItemCameraListener {
    void onCameraRetrievedSuccessfully(CameraTO camera);

    void onCameraRetrievedFailure(@StringRes int message);
}
