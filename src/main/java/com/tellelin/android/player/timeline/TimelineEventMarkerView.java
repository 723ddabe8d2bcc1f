/*
 * Draws an event marker from a rectangle stacked above a square triangle, sized from dimension
 * resources, and places it in a RelativeLayout parent. The top margin raises the marker by
 * timeline_event_marker_height above the timeline's vertical middle. setStartPosition centres the
 * marker on a given x. The marker also holds the date of its event.
 */
package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tellelin.android.R;

import java.util.Date;

public class TimelineEventMarkerView extends LinearLayout {

    private Date markerDate;

    private RelativeLayout.LayoutParams lpLL;

    public TimelineEventMarkerView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);

        View rectangle = new View(context);
        rectangle.setBackgroundResource(R.drawable.event_marker_rectangle);

        LayoutParams lp = new LayoutParams((int)context.getResources().getDimension(R.dimen.timeline_event_marker_width), (int)context.getResources().getDimension(R.dimen.timeline_event_marker_rectangle_height));

        rectangle.setLayoutParams(lp);

        View triangle = new View(context);
        // The triangle is square: both sides use the marker width.
        lp = new LayoutParams((int)context.getResources().getDimension(R.dimen.timeline_event_marker_width), (int)context.getResources().getDimension(R.dimen.timeline_event_marker_width));
        triangle.setBackgroundResource(R.drawable.event_marker_triangle);
        // Turning the drawable 180 degrees flips it upside down below the rectangle.
        triangle.setRotation(180);
        triangle.setLayoutParams(lp);

        addView(rectangle);
        addView(triangle);

        lpLL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The int cast is applied after the subtraction. For example, a timeline height of 40px
        // and a marker height of 16px give 20 - 16 = 4px.
        lpLL.topMargin = (int) ((context.getResources().getDimension(R.dimen.timeline_height) / 2) - context.getResources().getDimension(R.dimen.timeline_event_marker_height));
        setLayoutParams(lpLL);
    }

    public void setStartPosition(float start) {
        // Half the marker width is subtracted so the marker is centred on start. For example,
        // start 100.4 with width 10 gives round(95.4) = 95.
        lpLL.leftMargin = Math.round(start - getResources().getDimension(R.dimen.timeline_event_marker_width) / 2);
        setLayoutParams(lpLL);
    }

    public Date getMarkerDate() {
        return markerDate;
    }

    public void setMarkerDate(Date markerDate) {
        this.markerDate = markerDate;
    }
}
