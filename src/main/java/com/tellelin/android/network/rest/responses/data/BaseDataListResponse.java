package com.tellelin.android.network.rest.responses.data;

import java.util.List;

/**
 * Envelope whose data is a list of T.
 */
public class BaseDataListResponse<T> extends BaseDataResponse<List<T>> {
}
