/*
 * Binds BaseDataListResponse to OrganizationGroupTreeTO as its type argument in a named class.
 */
package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OrganizationGroupTreeTO;

public class ListOrganizationGroupsTreeTOResponse extends BaseDataListResponse<OrganizationGroupTreeTO> {
}
