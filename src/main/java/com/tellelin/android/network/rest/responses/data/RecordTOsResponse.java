/*
 * Binds BaseDataListResponse to RecordTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.RecordTO;

public class RecordTOsResponse extends BaseDataListResponse<RecordTO> {
}
