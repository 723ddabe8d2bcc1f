/*
 * A mutable set of id lists that narrows a camera search by camera, customer, site and group; each
 * list is null until its setter is called.
 */
package com.tellelin.android.data;

import java.util.List;

public class CameraSearchCriteriaTO {

    /**
     * Setters keep the caller's list reference, so later changes the caller makes to that list
     * show through the getters.
     */
    private List<Long> cameraIds;
    private List<Long> customerIds;
    private List<Long> customerSiteIds;
    private List<Long> groupIds;

    public List<Long> getCameraIds(){
        return this.cameraIds;
    }
    public List<Long> getCustomerIds(){
        return this.customerIds;
    }
    public List<Long> getCustomerSiteIds(){
        return this.customerSiteIds;
    }
    public List<Long> getGroupIds(){
        return this.groupIds;
    }

    public void setCameraIds(List<Long> cameraIds){
        this.cameraIds = cameraIds;
    }
    public void setCustomerIds(List<Long> customerIds){
        this.customerIds = customerIds;
    }
    public void setCustomerSiteIds(List<Long> customerSiteIds){
        this.customerSiteIds = customerSiteIds;
    }
    public void setGroupIds(List<Long> groupIds){
        this.groupIds = groupIds;
    }

}
