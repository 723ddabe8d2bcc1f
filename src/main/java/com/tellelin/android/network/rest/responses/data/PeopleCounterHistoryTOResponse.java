/*
 * Binds BaseDataResponse to PeopleCounterHistoryTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.PeopleCounterHistoryTO;

public class PeopleCounterHistoryTOResponse extends BaseDataResponse<PeopleCounterHistoryTO> {
}
