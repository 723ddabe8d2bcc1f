/*
 * While zoom is enabled, every touch goes to a scale detector and a gesture detector; otherwise
 * TextureView handles it. A pinch changes the scale within the bounds read from XML attributes (1
 * and 4 by default) while keeping the pinch focus fixed on screen; a drag moves the translation.
 * Both paths end in applyTransform, which clamps the translation and sets one matrix on the view.
 * disableZoom resets scale and translation so the video returns untransformed.
 */
package com.tellelin.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.tellelin.android.R;

/**
 * A TextureView that, while zoom is enabled, zooms the video by pinching between minScale and
 * maxScale and pans it by dragging; a tap is a click. A touch listener set on it takes precedence.
 */
public class ZoomableTextureView extends TextureView {
    private final float minScale;
    private final float maxScale;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomEnabled;
    private float scale = 1f;
    private float translateX;
    private float translateY;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ZoomableTextureView);
        minScale = attributes.getFloat(R.styleable.ZoomableTextureView_minScale, 1f);
        maxScale = attributes.getFloat(R.styleable.ZoomableTextureView_maxScale, 4f);
        attributes.recycle();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product; e.g. scale 2 with a factor of 3 gives 6, clamped to 4 with
                // the default maxScale.
                float newScale = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                // The ratio actually applied after clamping, e.g. 4 / 2 = 2 in the example above.
                float factor = newScale / scale;
                // A content point x shows at scale·x + translate; solving so the focus stays put
                // gives this. Focus 100, translate 0, factor 2 gives translate -100.
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * factor;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * factor;
                scale = newScale;
                applyTransform();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes the detector keep following the gesture, so scrolls
                // and taps are reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distance is the previous position minus the current one, so subtracting
                // moves the video with the finger.
                translateX -= distanceX;
                translateY -= distanceY;
                applyTransform();
                return true;
            }
        });
    }

    public void enableZoom() {
        zoomEnabled = true;
    }

    public void disableZoom() {
        zoomEnabled = false;
        // Values are reset before applyTransform so the matrix becomes the identity.
        scale = 1f;
        translateX = 0;
        translateY = 0;
        applyTransform();
    }

    /**
     * Keeps the zoomed video over the whole view.
     */
    private void applyTransform() {
        // Keeps translation within [width·(1 − scale), 0]; width 1000 at scale 2 allows −1000 to
        // 0. At scale 1 or below the range collapses to 0.
        translateX = Math.min(0, Math.max(getWidth() * (1 - scale), translateX));
        translateY = Math.min(0, Math.max(getHeight() * (1 - scale), translateY));
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        setTransform(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event and the event is always consumed, so TextureView's own
        // handling is skipped while zoom is on.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
