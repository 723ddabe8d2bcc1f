/*
 * Binds BaseDataResponse to OverlayTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OverlayTO;

public class GetOverlayResponse extends BaseDataResponse<OverlayTO> {
}
