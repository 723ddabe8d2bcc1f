/*
 * Binds BaseDataResponse to a boxed Long as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

public class LongResponse extends BaseDataResponse<Long> {
}
