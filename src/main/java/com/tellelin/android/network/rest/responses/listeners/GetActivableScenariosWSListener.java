/*
 * Reports either a non-null ScenarioTO list or a failure that carries no detail, through two
 * separate callbacks.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.NonNull;

import com.tellelin.android.data.ScenarioTO;

import java.util.List;

public interface GetActivableScenariosWSListener {
    void onGetActivableScenariosSuccesfully(@NonNull List<ScenarioTO> scenarios);

    void onGetActivableScenariosFailure();
}
