package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives a groups tree: the user's, or a customer's.
 */
public interface GetGroupsTreeListener {
    void handleGetGroupsTree(List<OrganizationGroupTreeTO> groups);

    void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> groups);
}
