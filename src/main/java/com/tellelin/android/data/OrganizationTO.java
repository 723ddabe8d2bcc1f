package com.tellelin.android.data;

import java.io.Serializable;

public class OrganizationTO implements Serializable {

    private long organizationId;
    private String name;

    public String getName() {
        return name;
    }

    public long getOrganizationId() {
        return organizationId;
    }
}
