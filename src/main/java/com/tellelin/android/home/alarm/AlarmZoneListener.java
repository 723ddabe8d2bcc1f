/*
 * Callback contract for the alarm views: web-service results and progress reach AlarmSitesFragment
 * through the handle and showHideProgressBar methods, and row taps from the site and zone lists
 * arrive through the click methods.
 */
package com.tellelin.android.home.alarm;

import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;

import java.util.List;

public interface AlarmZoneListener {

    void handleGetSites(List<AlarmZonesSiteTO> sites);

    void handleGetZones(List<AlarmZoneTO> zones);
    void handleZoneStateChanged(AlarmZoneTO zone);
    void showHideProgressBar(boolean show);
    void onArmZoneClicked(AlarmZoneTO zone);
    void onDisarmZoneClicked(AlarmZoneTO zone);
    void onScheduleZoneClicked(AlarmZoneTO zone);

    void onSiteClicked(AlarmZonesSiteTO site);
}
