package com.tellelin.android.home;

import androidx.annotation.StringRes;

import com.tellelin.android.data.RecordTO;

import java.util.List;

/**
 * Class to use as a listener in asynchronous tasks to handle returned values. (when background
 * task is completed). On success, see handleRecordsList/ on error see handleRecordsListError
 */
public  interface GetRecordListListener{
    /**
     *
     * @param recordList recordlist to display. (might be null)
     */
    public void handleRecordsList(List<RecordTO> recordList);
    /**
     * Called instead of handleRecordsList when loading fails. The id is a string resource to show.
     */
    public void handleRecordsListError(@StringRes int errorMessageId);
}
