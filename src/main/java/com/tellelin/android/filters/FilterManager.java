package com.tellelin.android.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraSearchCriteriaTO;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The customer and groups the lists are filtered by, kept in the default preferences. No customer
 * is an id of 0 or less; no group means every group.
 */
public class FilterManager {

    private static FilterManager instance;
    private final SharedPreferences prefs;

    private FilterManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context.getApplicationContext());
        }
        return instance;
    }

    public long getSelectedCustomerId() {
        return prefs.getLong(Csts.FILTER_CUSTOMER_ID_KEY, -1);
    }

    public String getSelectedCustomerName() {
        return prefs.getString(Csts.FILTER_CUSTOMER_NAME_KEY, null);
    }

    public List<Long> getSelectedGroupIds() {
        List<Long> groupIds = new ArrayList<>();
        for (String groupId : prefs.getStringSet(Csts.FILTER_GROUPS_KEY, Collections.emptySet())) {
            groupIds.add(Long.valueOf(groupId));
        }
        return groupIds;
    }

    public boolean isCustomerFilterEnabled() {
        return getSelectedCustomerId() > 0;
    }

    /**
     * The camera search criteria of the selected customer, as JSON.
     */
    public String getCustomerFilter() {
        CameraSearchCriteriaTO criteria = new CameraSearchCriteriaTO();
        criteria.setCustomerIds(Collections.singletonList(getSelectedCustomerId()));
        return new Gson().toJson(criteria);
    }

    /**
     * The cameras of the selected groups, or all of them when no group is selected.
     */
    public List<CameraTO> filterBySelectedGroups(List<CameraTO> cameras) {
        List<Long> groupIds = getSelectedGroupIds();
        if (groupIds.isEmpty()) {
            return cameras;
        }
        List<CameraTO> result = new ArrayList<>();
        for (CameraTO camera : cameras) {
            if (camera.getGroupIds() != null && !Collections.disjoint(camera.getGroupIds(), groupIds)) {
                result.add(camera);
            }
        }
        return result;
    }

    /**
     * Keeps the chosen customer (null for none) and groups (null for all).
     */
    public void setSelection(OrganizationGroupTreeTO customer, List<OrganizationGroupTreeTO> groups) {
        Set<String> groupIds = new HashSet<>();
        if (groups != null) {
            for (OrganizationGroupTreeTO group : groups) {
                groupIds.add(String.valueOf(group.getOrganizationId()));
            }
        }
        prefs.edit()
                .putLong(Csts.FILTER_CUSTOMER_ID_KEY, customer == null ? -1 : customer.getOrganizationId())
                .putString(Csts.FILTER_CUSTOMER_NAME_KEY, customer == null ? null : customer.getName())
                .putStringSet(Csts.FILTER_GROUPS_KEY, groupIds)
                .apply();
    }

    public void clear() {
        prefs.edit()
                .remove(Csts.FILTER_CUSTOMER_ID_KEY)
                .remove(Csts.FILTER_CUSTOMER_NAME_KEY)
                .remove(Csts.FILTER_GROUPS_KEY)
                .apply();
    }
}
