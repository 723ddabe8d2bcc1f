package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives the customers the user can choose from; an empty list when they could not be loaded.
 */
public interface GetCustomersListener {
    void handleGetMyCustomers(List<OrganizationGroupTreeTO> customers);
}
