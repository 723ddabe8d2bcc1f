/*
 * Supplies the occupancy realtime endpoint for a camera and turns its JSON reply into an
 * OccupancyAttendanceInfo, by overriding two hooks declared in BaseAttendanceWSAsyncTasks.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;

import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.OccupancyAttendanceInfo;
import com.tellelin.android.data.OccupancyEstimatorTO;
import com.tellelin.android.network.rest.parsers.OccupancyEstimatorWSParsers;

public class OccupancyWSAsyncTasks extends BaseAttendanceWSAsyncTasks
{
    @Override
    protected String getRequestUrl(String serverURL, long cameraId)
    {
        // Plain concatenation: camera 7 gives the server URL followed by
        // /vms-portal/vms-api/app/v1/occupancy/realtime/7.
        return serverURL + "/vms-portal/vms-api/app/v1/occupancy/realtime/" + cameraId;
    }

    @Override
    protected AttendanceInfo parseResponse(String responseData) {
        OccupancyEstimatorTO occupancyEstimatorTO = OccupancyEstimatorWSParsers
                .parseOccupancyEstimatorHistoryResponse(responseData);

        // Carries occupancy as a third value beside the in and out counts.
        return new OccupancyAttendanceInfo(occupancyEstimatorTO.getIn(),
                occupancyEstimatorTO.getOut(),
                occupancyEstimatorTO.getOccupancy());
    }

    public OccupancyWSAsyncTasks(Context context) {
        super(context);
    }
}
