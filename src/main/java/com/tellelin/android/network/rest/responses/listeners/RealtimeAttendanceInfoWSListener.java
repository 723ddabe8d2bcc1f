/*
 * Reports a non-null AttendanceInfo on success, or a failure through a callback with no arguments.
 */
package com.tellelin.android.network.rest.responses.listeners;

import androidx.annotation.NonNull;

import com.tellelin.android.data.AttendanceInfo;

public interface RealtimeAttendanceInfoWSListener {
    void onGetRealTimeDataSuccessfully(@NonNull AttendanceInfo result);

    void onGetRealTimeDataFailure();
}
