/*
 * Maps transit data to map visuals: vehicle and step types to drawable ids, hex strings to ARGB
 * ints, and drawables to tinted Google Maps marker bitmaps. All methods are static and keep no
 * state beyond the size constants.
 */
package com.branevia.mobile.transit.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;

import org.json.JSONObject;

public class TransitMapUtils {
    private static String TAG = "TransitMapUtils";

    /**
     * Background circle radius in pixels, also used to place its centre.
     */
    private static int MARKER_SIZE = 36;
    /**
     * Extra pixels added to each bitmap side when a background is drawn; half goes on each edge to
     * centre the icon.
     */
    private static int OFFSET_SIZE = 16;

    /**
     * Returns null when the resource cannot be decoded. The icon is copied onto a larger canvas,
     * drawn after the background so it sits on top, and tinted with SRC_ATOP so only its opaque
     * pixels take the colour.
     */
    private static BitmapDescriptor getColoredMarker(int drawableId, int color, boolean hasBackground) {
        Resources res = TransitApplication.getCustomAppContext().getResources();

        Bitmap orig = BitmapFactory.decodeResource(res, drawableId);
        if (orig == null) {
            return null;
        }
        int offset = 0;
        if (hasBackground) {
            offset = OFFSET_SIZE;
        }

        Bitmap bmp = Bitmap.createBitmap(orig.getWidth() + offset,
                orig.getHeight() + offset, orig.getConfig());
        Canvas canvas = new Canvas(bmp);
        if (hasBackground) {
            addBackground(canvas);
        }

        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        paint.setAntiAlias(true);
        canvas.drawBitmap(orig, offset / 2.0F, offset / 2.0F, paint);

        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    private static void addBackground(Canvas canvas) {
        Paint pt = new Paint();
        pt.setAntiAlias(true);
        pt.setColor(Color.WHITE);

        pt.setShadowLayer(5, 5, 5, Color.BLACK);
        // Centre is 36 + 16 / 2 = 44 on both axes with radius 36, so the circle spans 8 to 80
        // pixels; the shadow is offset 5 pixels down and right.
        canvas.drawCircle(MARKER_SIZE + OFFSET_SIZE / 2, MARKER_SIZE + OFFSET_SIZE / 2,
                MARKER_SIZE, pt);
    }

    /**
     * Walking steps always get the walk icon; otherwise a null vehicle type returns 0, and any
     * type not listed, such as BUS, keeps the bus default.
     */
    public static int getVehicleIcon24(String step_travel_mode, String vehicle_type) {
        // default: bus
        int id = R.drawable.ic_directions_bus_24px;

        if ("WALKING".equals(step_travel_mode)) {
            id = R.drawable.ic_directions_walk_24px;
        } else {
            // Needed because switching on a null String throws NullPointerException.
            if (vehicle_type == null) {
                return 0;
            }

            switch (vehicle_type) {
                case "RAIL":
                case "TRAM":
                case "METRO_RAIL":
                case "SUBWAY":
                    id = R.drawable.ic_directions_subway_24px;
                    break;
                case "SHARE_TAXI":
                    id = R.drawable.ic_local_taxi_24px;
                    break;
                case "FERRY":
                    id = R.drawable.ic_directions_ferry_24px;
                    break;
                case "COMMUTER_TRAIN":
                case "HEAVY_RAIL":
                case "HIGH_SPEED_TRAIN":
                case "MONORAIL":
                    id = R.drawable.ic_directions_train_24px;
            }
        }

        return id;
    }

    /**
     * Accepts an optional leading '#'; six digits get an opaque FF alpha, so "#1A2B3C" becomes
     * 0xFF1A2B3C. Long parsing is needed because such values exceed int range, and the cast keeps
     * the ARGB bits. Null or non-hex input falls to defaultColor.
     */
    public static int getIntColorFromHex(String colorString, int defaultColor) {
        try {
            if (colorString.startsWith("#")) {
                colorString = colorString.substring(1);
            }
            if (colorString.length() == 6) {
                colorString = "FF" + colorString;
            }
            return (int) Long.parseLong(colorString, 16);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * org.json's optString returns an empty string when "text" is absent.
     */
    public static String getTextValueFromJsonObject(JSONObject obj) {
        return obj.optString("text");
    }
}
