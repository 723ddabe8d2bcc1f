package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.ArrayList;
import java.util.List;

public class CustomerHelper {

    /**
     * The tree as a list in display order: each node followed by its children, with tree levels
     * counted from each root.
     */
    public static List<OrganizationGroupTreeTO> treeViewFlat(List<OrganizationGroupTreeTO> roots) {
        List<OrganizationGroupTreeTO> flat = new ArrayList<>();
        for (OrganizationGroupTreeTO root : roots) {
            OrganizationGroupTreeTO.initTreeLevel(root, 0);
            addWithChildren(root, flat);
        }
        return flat;
    }

    private static void addWithChildren(OrganizationGroupTreeTO node, List<OrganizationGroupTreeTO> flat) {
        flat.add(node);
        if (node.getChildren() != null) {
            for (OrganizationGroupTreeTO child : node.getChildren()) {
                addWithChildren(child, flat);
            }
        }
    }
}
