/*
 * Callback contract for a list of alarm zones and for a single zone whose state changed.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.AlarmZoneTO;

import java.util.List;

public interface AlarmZonesListener {
    void handleGetZones(List<AlarmZoneTO> zones);
    void handleZoneStateChanged(AlarmZoneTO zone);
}
