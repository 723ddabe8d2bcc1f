/*
 * Binds BaseDataResponse to UserTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.UserTO;

public class UserTOResponse extends BaseDataResponse<UserTO> {
}
