/*
 * Walks the user through four instruction screens for the camera gestures (double tap, swipe,
 * spread and pinch), each one set from string and drawable resources. Every button click raises a
 * counter and redraws the screen for the new value. The click after the last screen turns off the
 * showcase preference through PTZManager and closes the activity, so the showcase does not start
 * again from PTZManager unless that preference is turned back on.
 */
package com.tellelin.android.ptz;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tellelin.android.R;

/**
 * Draw the showcase items for PTZ gestures.
 */
public class PTZGestureShowcaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Index of the screen on display; it starts at 0 and is only ever incremented, by onClick.
     */
    private int countShowcase;
    private Button ptzShowcaseButton;
    private TextView ptzShowcaseTitle;
    private TextView ptzShowcaseDescription;
    private ImageView ptzShowcaseGestureImage;
    private PTZManager ptzManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ptz_showcase);

        ptzManager = PTZManager.getInstance(getApplicationContext());
        ptzShowcaseTitle = findViewById(R.id.ptzShowcaseTitle);
        ptzShowcaseDescription = findViewById(R.id.ptzShowcaseDescription);
        ptzShowcaseGestureImage = findViewById(R.id.ptzShowcaseImageGesture);
        ptzShowcaseButton = findViewById(R.id.ptzShowcaseButton);
        ptzShowcaseButton.setOnClickListener(this);
        // Draws screen 0 right away, since the layout alone has no text or image for the showcase.
        changeShowcase();
    }

    private void changeShowcase() {
        switch (countShowcase){
            case 0:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_center_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_center_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_double_tap);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            case 1:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_pantilt_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_pantilt_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_swipe);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            case 2:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_zoom_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_zoom_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_spread);
                ptzShowcaseButton.setText(R.string.ptz_showcase_next_button);
                break;
            // The last real screen changes the button text to the close label, because the next
            // click ends the showcase instead of showing another screen.
            case 3:
                ptzShowcaseTitle.setText(R.string.ptz_showcase_zoomout_title);
                ptzShowcaseDescription.setText(R.string.ptz_showcase_zoomout_description);
                ptzShowcaseGestureImage.setImageResource(R.drawable.ic_pinch);
                ptzShowcaseButton.setText(R.string.ptz_showcase_close_button);
                break;
            // Reached on the fifth click: the preference is stored as false before finish(), so
            // later calls to isDisplayShowcaseEnabled return false for users who are not live
            // viewers only.
            case 4:
                ptzManager.setDisplayShowcaseEnabled(getApplicationContext(), false);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The increment must come before changeShowcase, so that the first click shows screen 1,
        // not screen 0 again.
        countShowcase++;
        changeShowcase();
    }

}
