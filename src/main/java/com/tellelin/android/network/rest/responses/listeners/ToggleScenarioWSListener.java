/*
 * Separate success and failure callbacks for deactivation and for activation, each taking a
 * non-null String.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.NonNull;

public interface ToggleScenarioWSListener {
    void onScenariosDeactivedSuccessfully(@NonNull final String result);

    void onScenariosActivedSuccessfully(@NonNull String result);

    void onDeactivateFailure(@NonNull String message);

    void onActivateFailure(@NonNull String message);
}
