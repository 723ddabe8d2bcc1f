/*
 * Binds BaseDataListResponse to AlarmZonesSiteTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.AlarmZonesSiteTO;

public class GetAlarmZoneSitesResponse extends BaseDataListResponse<AlarmZonesSiteTO> {
}
