/*
 * Binds BaseDataResponse to LiveStreamCameraTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.LiveStreamCameraTO;

public class GetLiveStreamResponse extends BaseDataResponse<LiveStreamCameraTO> {
}
