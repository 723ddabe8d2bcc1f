package com.tellelin.android.data;

import java.io.Serializable;

/**
 * Transfer Object class for the site from alarm zones.
 */
public class AlarmZonesSiteTO implements Serializable {
    /**
     * Immutable: both fields are final and there are no setters. getId returns siteId.
     */
    private final long   siteId;
    private final String name;
    // region Public Constructors
    public AlarmZonesSiteTO(long siteId, String name) {
        this.siteId = siteId;
        this.name = name;
    }
    // endregion
    // region Getters/Setters
    public long getId() {
        return siteId;
    }
    public String getName() {
        return name;
    }
    // endregion
}
