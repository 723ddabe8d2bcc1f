/*
 * Envelope with a single T as data, adding nothing to BaseDataResponse.
 */
package com.tellelin.android.network.rest.responses;

import com.tellelin.android.network.rest.responses.data.BaseDataResponse;

public class DataResponse<T> extends BaseDataResponse<T> {
}
