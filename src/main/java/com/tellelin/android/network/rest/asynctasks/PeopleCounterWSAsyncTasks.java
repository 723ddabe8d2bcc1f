/*
 * Supplies the people-counter realtime endpoint for a camera and turns its reply into an
 * AttendanceInfo, by overriding two hooks of BaseAttendanceWSAsyncTasks.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;

import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.PeopleCounterHistoryTO;
import com.tellelin.android.network.rest.parsers.PeopleCounterWSParsers;

public class PeopleCounterWSAsyncTasks extends BaseAttendanceWSAsyncTasks
{

    @Override
    protected String getRequestUrl(String serverURL, long cameraId)
    {
        // With camera 7 the URL ends in /peoplecounter/realtime/7.
        return String.format(serverURL + "/vms-portal/vms-api/app/v1/peoplecounter/realtime/%s", cameraId);
    }

    @Override
    protected AttendanceInfo parseResponse(String responseData)
    {
        PeopleCounterHistoryTO peopleCounterHistoryTO = PeopleCounterWSParsers
                .parsePeopleCounterHistoryResponse(responseData);

        // Only the in and out counts are kept; unlike the occupancy variant, no occupancy value is
        // built.
        return new AttendanceInfo(peopleCounterHistoryTO.getIn(), peopleCounterHistoryTO.getOut());
    }

    public PeopleCounterWSAsyncTasks(Context context) {
        super(context);
    }


}
