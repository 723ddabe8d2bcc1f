/*
 * Binds BaseDataResponse to RecordingTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.RecordingTO;

public class GetRecordingResponse extends BaseDataResponse<RecordingTO> {
}
