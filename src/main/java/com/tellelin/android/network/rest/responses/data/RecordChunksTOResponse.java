/*
 * Binds BaseDataResponse to RecordChunksTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.RecordChunksTO;

public class RecordChunksTOResponse extends BaseDataResponse<RecordChunksTO> {
}
