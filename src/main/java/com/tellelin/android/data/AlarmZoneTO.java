/*
 * Carries one alarm zone. Its ids, name and description are final and fixed at construction, while
 * a configuration state and a boolean state stay changeable through setters. The class does not
 * implement Serializable, so it cannot go through Java serialization.
 */
package com.tellelin.android.data;

import com.tellelin.android.data.enums.AlarmZoneState;

public class AlarmZoneTO{
    private final String      description;

    private final String      name;

    private final long        alarmZoneId;
    private final long        customerId;
    private final long        customerSiteId;

    /**
     * These two are the only mutable fields, and each setter touches only its own field, so
     * callers that change one must update the other themselves if they need them kept consistent.
     */
    private AlarmZoneState    configuration;
    private boolean           state;

    public AlarmZoneTO(long alarmZoneId,
                       String name,
                       String description,
                       long customerId,
                       long customerSiteId,
                       AlarmZoneState configuration,
                       boolean state){
        this.alarmZoneId           = alarmZoneId;
        this.name                  = name;
        this.description           = description;
        this.customerId            = customerId;
        this.customerSiteId        = customerSiteId;
        this.configuration         = configuration;
        this.state                 = state;
    }

    public AlarmZoneState getConfiguration(){
        return this.configuration;
    }
    public long getCustomerId(){
        return this.customerId;
    }
    public long getCustomerSiteId(){
        return customerSiteId;
    }
    public String getDescription(){
        return this.description;
    }

    public long getId(){
        return this.alarmZoneId;
    }
    public String getName(){
        return this.name;
    }
    public boolean getState(){
        return this.state;
    }

    public void setConfiguration(AlarmZoneState configuration){
        this.configuration = configuration;
    }
    public void setState(boolean state){
        this.state = state;
    }

}
