/*
 * Binds BaseDataResponse to MobileDeviceTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.MobileDeviceTO;

public class MobileDeviceTOResponse extends BaseDataResponse<MobileDeviceTO> {
}
