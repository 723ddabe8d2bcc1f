/*
 * Binds BaseDataResponse to RecordUrlTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.RecordUrlTO;

public class RecordUrlTOResponse extends BaseDataResponse<RecordUrlTO> {
}
