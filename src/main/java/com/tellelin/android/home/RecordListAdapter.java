package com.tellelin.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tellelin.android.R;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.util.DateHelper;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Custom adapter to manage a list of record and their different "views". Display does NOT use a different layout in this case.
 * One record contains two items (start time and end time).
 */
public class RecordListAdapter extends ArrayAdapter<RecordTO> {

    /**
     * Main view holder for each row. ( one row = one record)
     */
    static class ViewHolder {
        /**
         * Caches the row's views so findViewById runs only when a row is first inflated. url holds
         * the thumbnail address of the record currently bound.
         */
        NetworkImageView thumbnailView;
        TextView recordName;
        TextView recordBeginTime;
        TextView recordEndTime;
        String url;
    }


    private WeakReference<LayoutInflater> inflater;
    private ImageLoader mImageLoader;
    private RestClientManager restClientManager;

    /**
     * Creates the adapter in order to display views of a list of records
     *
     * @param context the context
     */
    public RecordListAdapter(Context context) {
        super(context, R.layout.row_list_record);
        inflater = new WeakReference<>(LayoutInflater.from(context));
        restClientManager = RestClientManager.getInstance(context);
        mImageLoader = restClientManager.getImageLoader();
    }

    // ****** METHODS *******//

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // If holder not exist then locate all view from UI file.
        if (convertView == null) {
            // inflate UI from XML file
            convertView = inflater.get().inflate(R.layout.row_list_record, null);
            // get all UI view
            holder = new ViewHolder();

            holder.thumbnailView = (NetworkImageView) convertView
                    .findViewById(R.id.thumbnail);
            // The placeholder and error images are set once per inflated row. Bound rows only
            // change the URL.
            holder.thumbnailView.setDefaultImageResId(R.drawable.no_thumbnail_image);
            holder.thumbnailView.setErrorImageResId(R.drawable.no_thumbnail_image);

            holder.recordName = (TextView) convertView.findViewById(R.id.name);
            holder.recordBeginTime = (TextView) convertView.findViewById(R.id.begin_time);
            holder.recordEndTime = (TextView) convertView.findViewById(R.id.end_time);
            // set tag for holder.
            convertView.setTag(holder);
        } else {
            // if holder created, get tag from view
            holder = (ViewHolder) convertView.getTag();
        }
        RecordTO current = getItem(position);

        // A record with events shows the snapshot of its first event. Otherwise it shows a camera
        // snapshot taken one second after the record begins.
        if (current.getEventRecordIds() != null && current.getEventRecordIds().size() > 0) {

            // For example, a first event id of 42 gives server +
            // "/vms-portal/vms-api/v1/snapshots/recordEvents/42.jpg".
            holder.url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/snapshots/"
                    + String.format("recordEvents/%s.jpg", current.getEventRecordIds().get(0));
        } else {
            // Dates are epoch milliseconds, so this adds one second. A begin of 1700000000000
            // requests 1700000001000.
            Long timestamp = current.getBeginDate() + 1000L;
            holder.url = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/snapshots/"
                    + String.format("snapshot/%s/%s", current.getCameraId(), timestamp);
        }

        // Setting the URL on every bind replaces the request of the row this view showed before.
        holder.thumbnailView.setImageUrl(holder.url, mImageLoader);
        holder.recordName.setText(current.getCameraName());

        holder.recordBeginTime.setText(DateHelper.printPrettyDate(new Date(current.getBeginDate())));
        holder.recordEndTime.setText(DateHelper.printPrettyDate(new Date(current.getEndDate())));

        return convertView;
    }

}
