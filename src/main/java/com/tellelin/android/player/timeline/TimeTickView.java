/*
 * Shows one time of day as HH:mm:ss inside a RelativeLayout parent. Callers give it a time, as a
 * Date or as epoch milliseconds, and that updates the label. They also give it a pixel offset,
 * which becomes its left margin. Ticks are ordered by their stored time.
 */
package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tellelin.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTickView extends RelativeLayout implements Comparable<TimeTickView> {

    TextView timeTV;
    LayoutParams lp;

    Date time;

    /**
     * Uses a 24-hour pattern, with the default locale and time zone taken when the class loads,
     * and one formatter shared by every tick.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

    public void setTime(Date time) {
        this.time = time;
        timeTV.setText(dateFormat.format(time));
    }

    @Override
    public int compareTo(@NonNull TimeTickView o) {
        // Earlier ticks sort first, by the difference of their epoch milliseconds. Both ticks must
        // have had setTime called, because getTime stays null until then.
        return (int) (this.getTime().getTime() - o.getTime().getTime());
    }

    public TimeTickView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.timeline_timetick_view, this, true);

        timeTV = findViewById(R.id.timeline_timetick_TV);
        // This one params object is kept and reused by setPosition, which changes only its left
        // margin.
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    public void setTime(long time) {
        setTime(new Date(time));
    }
    public void setPosition(int position) {
        lp.leftMargin = position;
        // The params object is set again after the margin changes so the parent lays the tick out
        // at its new offset.
        setLayoutParams(lp);
    }

    public Date getTime() {
        return time;
    }
}
