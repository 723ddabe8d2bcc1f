/*
 * Reports a non-null CameraTO list on success, or a failure given as an Android string resource id
 * rather than as text.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.tellelin.android.data.CameraTO;

import java.util.List;

public interface GetCameraListListener {
    void onCameraListRetrievedSuccessfully(@NonNull List<CameraTO> cameras);

    void onCameraListRetrievedFailure(@StringRes int message);
}
