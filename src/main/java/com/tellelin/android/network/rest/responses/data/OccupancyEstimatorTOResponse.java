/*
 * Binds BaseDataResponse to OccupancyEstimatorTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OccupancyEstimatorTO;

public class OccupancyEstimatorTOResponse extends BaseDataResponse<OccupancyEstimatorTO> {
}
