/*
 * Receives a CameraTimelineTO together with a start Date and an end Date in a single callback.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.CameraTimelineTO;

import java.util.Date;

public interface GetTimelineListener {
    void onTimelineRetrievedSuccessfully(CameraTimelineTO timeline, Date startDate, Date endDate);
}
