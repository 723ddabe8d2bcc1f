/*
 * Callback contract that receives a list of AlarmZonesSiteTO values through its one method.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.AlarmZonesSiteTO;

import java.util.List;

public interface AlarmSitesListener {
    void handleGetSites(List<AlarmZonesSiteTO> sites);
}
