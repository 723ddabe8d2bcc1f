/*
 * Static helpers for customer JSON: organization group trees, organizations and activable
 * scenarios. The group tree path parses the list, hands the first group to initTreeLevel with
 * level 0, then sorts every level alphabetically with the recursive sort. The other two methods
 * only unwrap the parsed data.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.network.rest.responses.data.ListOrganizationGroupsTreeTOResponse;
import com.tellelin.android.network.rest.responses.data.ListOrganizationsTOResponse;
import com.tellelin.android.network.rest.responses.data.ListScenarioTOResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomerWSParsers {

    public static List<OrganizationGroupTreeTO> parseGetOrganizationGroupsTreeTOResponse(String  jsonInString) {
        ListOrganizationGroupsTreeTOResponse response = new Gson().fromJson(jsonInString, ListOrganizationGroupsTreeTOResponse.class);
        List<OrganizationGroupTreeTO> orgaList = response.getData();

        // The list must hold at least one group. The first group is taken before sorting, so the
        // root is the server's first entry, not the alphabetically first.
        OrganizationGroupTreeTO rootGroup = orgaList.get(0);
        OrganizationGroupTreeTO.initTreeLevel(rootGroup, 0);
        orgaList = sort(orgaList);

        return orgaList;
    }

    /**
     * Sorts the given list in place and returns that same list, then recurses into each group's
     * children; a null list is returned untouched.
     */
    public static List<OrganizationGroupTreeTO> sort(List<OrganizationGroupTreeTO> orgaList) {
        if(orgaList != null) {
            Collections.sort(orgaList, new Comparator<OrganizationGroupTreeTO>() {
                @Override
                public int compare(OrganizationGroupTreeTO c1, OrganizationGroupTreeTO c2) {
                    // Orders case-insensitively by lowercased name, so Beta, alpha, Alpha2 becomes
                    // alpha, Alpha2, beta.
                    return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
                }
            });

            for(OrganizationGroupTreeTO orga : orgaList) {
                sort(orga.getChildren());
            }
        }
        return orgaList;
    }

    public static List<ScenarioTO> parseGetActivableScenariosResponse(String jsonInString) {
        ListScenarioTOResponse response = new Gson().fromJson(jsonInString, ListScenarioTOResponse.class);
        return response.getData();
    }

    public static List<OrganizationTO> parseGetOrganizationTOResponse(String jsonInString) {
        ListOrganizationsTOResponse response = new Gson().fromJson(jsonInString, ListOrganizationsTOResponse.class);
        return response.getData();
    }
}
