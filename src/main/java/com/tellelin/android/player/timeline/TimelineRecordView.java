/*
 * Draws one record as a plain white bar in a RelativeLayout parent, centred vertically, with a
 * fixed height from resources. Callers set its left offset and its width in pixels, and attach the
 * record it stands for.
 */
package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tellelin.android.R;
import com.tellelin.android.data.RecordTO;

public class TimelineRecordView extends View {

    private RelativeLayout.LayoutParams lp;

    private RecordTO record;

    public TimelineRecordView(Context context) {
        super(context);

        setBackgroundColor(getResources().getColor(R.color.white_100));

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the height is fixed here; the width stays WRAP_CONTENT until setWidth is called.
        lp.height = (int) context.getResources().getDimension(R.dimen.timeline_record_height);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        setLayoutParams(lp);
    }

    public void setStartPosition(float start) {
        // The float offset is rounded to the nearest pixel, so 12.5 becomes 13.
        lp.leftMargin = Math.round(start);
        setLayoutParams(lp);
    }

    public void setWidth(float duration) {
        // The argument is used directly as a pixel width, rounded the same way as the start
        // offset.
        lp.width = Math.round(duration);
        setLayoutParams(lp);
    }

    public RecordTO getRecord() {
        return record;
    }

    public void setRecord(RecordTO record) {
        this.record = record;
    }
}
