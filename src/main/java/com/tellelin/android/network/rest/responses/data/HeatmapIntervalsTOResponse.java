/*
 * Binds BaseDataResponse to HeatmapIntervalsTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.HeatmapIntervalsTO;

public class HeatmapIntervalsTOResponse extends BaseDataResponse<HeatmapIntervalsTO> {
}
