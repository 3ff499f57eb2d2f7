/*
 * Holds a latitude and longitude with accuracy and a timestamp, using NaN in either coordinate to
 * mark the point invalid. Points are built from Android Location objects, from explicit
 * coordinates or from the "longitude latitude" text read by parse, and toCoordinates writes that
 * text form back.
 */
package com.braladex.taxiclient.location;

import android.location.Location;
import android.text.TextUtils;

import com.braladex.util.AppLog;

import java.io.Serializable;
import java.util.Locale;

public class GeoPoint implements Serializable {
    static public boolean isNullOrInvalid(GeoPoint gp) {
        return gp == null || gp.isInvalid();
    }

    // координаты в широте и долготе
    public Double lat = Double.NaN;
    public Double lon = Double.NaN;

    // точность позиции в метрах
    public Float accuracy = Float.MAX_VALUE;

    // время, когда позиция получена
    public long time = System.currentTimeMillis();

    public GeoPoint() {

    }

    public GeoPoint(double longitude, double latitude) {
        lon = longitude;
        lat = latitude;
    }

    public GeoPoint(Location location) {
        lon = location.getLongitude();
        lat = location.getLatitude();
        accuracy = location.getAccuracy();
    }

    public boolean isInvalid() {
        return lat.isNaN() || lon.isNaN();
    }

    // строка вида "долгота широта"
    public String toCoordinates() {
        // An invalid point is written as "0 0", which parse reads back as a valid point at zero
        // latitude and longitude.
        if (isInvalid())
            return "0 0";
        return String.format(Locale.ENGLISH, "%.8f %.8f", lon, lat);
    }


    public static GeoPoint parse(String s) {
        GeoPoint p;
        try {
            p = new GeoPoint();
            if (!TextUtils.isEmpty(s)) {
                // A single token or a non-numeric one ends in the catch with a fresh invalid
                // point, while null or empty input skips parsing.
                String[] parts = s.split(" ");
                p.lon = Double.parseDouble(parts[0]);
                p.lat = Double.parseDouble(parts[1]);
            }
        } catch (Exception ex) {
            AppLog.log(ex.getMessage());
            p = new GeoPoint();
        }
        return p;
    }
}
