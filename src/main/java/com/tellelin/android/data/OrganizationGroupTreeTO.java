/*
 * Models a tree of organizations in which each node holds an organization id, name, customer type,
 * free-form type string, child list and depth level. Identity is the organization id alone, and
 * containment checks walk the tree recursively using that equality. The depth level is not set by
 * the constructors; call initTreeLevel on the root after the children are in place, and again
 * after the tree changes shape.
 */
package com.tellelin.android.data;

import androidx.annotation.Nullable;

import com.tellelin.android.data.enums.CustomerType;

import java.io.Serializable;
import java.util.List;

public class OrganizationGroupTreeTO implements Serializable {

    private long organizationId;
    private String name;
    /**
     * Defaults to UNKNOWN, so a node built with the single-argument constructor never has a null
     * customer type unless it is set to null later.
     */
    private CustomerType customerType = CustomerType.UNKNOWN;
    /**
     * Copies only the id and name; children, type and level stay unset, and a null OrganizationTO
     * throws NullPointerException.
     */
    public OrganizationGroupTreeTO(OrganizationTO organizationTO) {
        this.organizationId = organizationTO.getOrganizationId();
        this.name = organizationTO.getName();
    }
    /**
     * Depth-first walk that sets each node's level to its depth from the given start. For example,
     * initTreeLevel(root, 0) gives root 0, its children 1 and their children 2. A null node or a
     * null child list simply ends that branch.
     */
    public static void initTreeLevel(OrganizationGroupTreeTO organizationGroupTree, final int treeLevel) {
        if (organizationGroupTree != null) {
            organizationGroupTree.setTreeLvl(treeLevel);
            if (organizationGroupTree.getChildren() != null) {
                for (OrganizationGroupTreeTO child : organizationGroupTree.getChildren()) {
                    initTreeLevel(child, treeLevel + 1);
                }
            }
        }
    }

    public OrganizationGroupTreeTO(OrganizationTO organizationTO, CustomerType customerType) {
        this(organizationTO);
        this.customerType = customerType;
    }

    private String type;

    private List<OrganizationGroupTreeTO> children;

    /**
     * Left at 0 until initTreeLevel or setTreeLvl assigns it.
     */
    private int treeLvl;

    /**
     * Returns true if this node or any descendant equals the argument, meaning it has the same
     * organization id. The children are searched depth-first and the search stops at the first
     * match. A leaf that does not match falls through and returns false.
     */
    public boolean contains(OrganizationGroupTreeTO organizationGroupTree){
        boolean result = false;
        if (this.equals(organizationGroupTree)){
            result = true;
        }else if(children != null){
            for (OrganizationGroupTreeTO currOrgGr : children) {
                if (currOrgGr.contains(organizationGroupTree)){
                    return true;
                }
            }
            return false;
        }
        return result;
    }

    /**
     * True as soon as any listed tree is contained in this one; an empty list gives false and a
     * null list throws NullPointerException.
     */
    public boolean containsOneOf(List<OrganizationGroupTreeTO> organizationGroupTrees){
        for (OrganizationGroupTreeTO organizationGroupTree : organizationGroupTrees) {
            if (this.contains(organizationGroupTree)){
                return true;
            }
        }
        return false;
    }

    /**
     * Two nodes are equal when their organization ids match, regardless of their names, children
     * or customer types.
     */
    @Override
    public boolean equals(@Nullable Object obj) {

        if (obj == this) {
            return true;
        }
        if ( ! (obj instanceof OrganizationGroupTreeTO)) {
            return false;
        }

        OrganizationGroupTreeTO otherOrganizationGroupTreeTO = (OrganizationGroupTreeTO) obj;
        return (this.organizationId == otherOrganizationGroupTreeTO.organizationId);
    }

    public List<OrganizationGroupTreeTO> getChildren() {
        return children;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public String getName() {
        return name;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public int getTreeLvl() {
        return treeLvl;
    }

    public String getType() {
        return type;
    }

    public void setChildren(List<OrganizationGroupTreeTO> children) {
        this.children = children;
    }

    public void setCustomerType(CustomerType customerType) {
        this.customerType = customerType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public void setTreeLvl(int treeLvl) {
        this.treeLvl = treeLvl;
    }

    public void setType(String type) {
        this.type = type;
    }
}
