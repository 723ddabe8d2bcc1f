/*
 * Binds BaseDataListResponse to OrganizationTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OrganizationTO;

public class ListOrganizationsTOResponse extends BaseDataListResponse<OrganizationTO> {
}
