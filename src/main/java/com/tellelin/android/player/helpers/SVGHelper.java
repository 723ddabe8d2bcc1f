/*
 * Turns an overlay's Base64 payload into a Drawable: the bytes are decoded, parsed as SVG by
 * AndroidSVG and rendered once into a Picture wrapped in a PictureDrawable.
 */
package com.tellelin.android.player.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Base64;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.tellelin.android.data.OverlayTO;

import java.io.ByteArrayInputStream;

public class SVGHelper {

    private static final String TAG = "SVGHelper";

    public static Drawable getDrawableForOverlay(OverlayTO overlayTO, float width, float height) {
        Drawable drawable = null;
        try {
            String cleanedStringPicture = overlayTO.getData();
            SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(android.util.Base64.decode(cleanedStringPicture, Base64.DEFAULT)));
            drawable = new PictureDrawable(svg.renderToPicture());
        } catch (SVGParseException e) {
            Log.e(TAG, "Cannot decode svg data for the overlay with id " + overlayTO.getOverlayId());
        }
        return drawable;
    }
}
