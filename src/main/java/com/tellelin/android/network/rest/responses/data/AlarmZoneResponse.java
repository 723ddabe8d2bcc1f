/*
 * Binds BaseDataResponse to AlarmZoneTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.AlarmZoneTO;

public class AlarmZoneResponse extends BaseDataResponse<AlarmZoneTO> {
}
