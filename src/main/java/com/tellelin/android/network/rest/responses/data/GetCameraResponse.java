/*
 * Binds BaseDataResponse to CameraTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.CameraTO;

public class GetCameraResponse extends BaseDataResponse<CameraTO> {
}
