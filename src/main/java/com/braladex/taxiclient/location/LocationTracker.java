/*
 * Follows the device position through the GPS and network providers and keeps a fallback point in
 * shared preferences. start loads that saved point, then registers network and GPS listeners
 * according to the permissions granted. Each live fix updates its provider's fields under the
 * tracker lock and goes to onNewPosition, which notifies PositionListeners and saves the point at
 * most every 15 seconds. getPosition chooses among the three points, stop unregisters the
 * listeners, and distanceMeters is a standalone great-circle helper.
 */
package com.braladex.taxiclient.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.braladex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/*
Класс для получения позиции из GPS и Network
 */
@SuppressLint("DefaultLocale")
public class LocationTracker {
    /**
     * Three days in milliseconds (259,200,000), small enough that the int product does not
     * overflow. It serves as the wall-clock cutoff for last known locations and as the age limit
     * for network fixes in getPosition, and since it is public and non-final a change affects
     * every tracker.
     */
    public static long MAX_AGE = 1000 * 60 * 60 * 24 * 3; // 1000 * 60 * 60 * 24 * 3 - 3 days

    LocationManager locationManager;
    Context context;

    /**
     * The three listener fields are kept so stop can unregister them, and each stays null when its
     * registration never happened.
     */
    LocationListener gpsListener = null;
    LocationListener networkListener = null;
    GpsStatus.Listener gpsStatusListener = null;

    GeoPoint gpsPosition = new GeoPoint();

    boolean gpsFixed = false;     // если с последней фиксации из GPS прошло 60 секунд и более, то считаем, что точной позиции нет

    boolean networkEnabled = false; // включено ли сетевое слушание. По умолчанию выключено
    /**
     * Set by a chosen last known location or by a live network fix, and cleared by a non-available
     * status or a disabled provider; getPosition also checks the fix age.
     */
    boolean networkFixed = false;
    GeoPoint networkPosition = new GeoPoint();

    /**
     * Both fix times are SystemClock.elapsedRealtime milliseconds since boot, so wall-clock
     * changes do not alter the ages computed from them.
     */
    long lastGpsFixTime;     // время последней фиксации из GPS
    long lastNetworkFixTime; // время последней фиксации из Network

    private final String prefsName = "GpsLastPos.xml";
    private GeoPoint lastSavedPosition = new GeoPoint(); // последно сохраненное положение

    /**
     * Guarded by locking the list itself, separately from the tracker lock that protects the
     * position fields.
     */
    final ArrayList<PositionListener> listeners = new ArrayList<PositionListener>();

    public LocationTracker() {
    }

    public void addListener(PositionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(PositionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Prefers a fixed GPS point, then a network point younger than MAX_AGE, then the saved point,
     * which may be invalid. With GPS not fixed, a network fix two days old is returned, while a
     * four-day-old one falls through to the saved point. The object returned is the tracker's own,
     * not a copy.
     */
    public GeoPoint getPosition() {
        synchronized (this) {
            if (gpsFixed) {
                return gpsPosition;
            }

            if (networkEnabled && networkFixed && lastNetworkFixTime + MAX_AGE > SystemClock.elapsedRealtime()) {
                return networkPosition;
            }

            return lastSavedPosition;
        }
    }

    /**
     * Начать слушание позиции (из сети и из GPS)
     *
     * @param context        через которую осуществляется вызов
     * @param networkEnabled если параметр false, то сетевое слушание не производится
     */
    public void start(Context context, boolean networkEnabled) {
        try {
            this.context = context;
            this.networkEnabled = networkEnabled;

            // Loaded before any provider is touched because requestNetworkUpdates may call
            // onNewPosition at once, and the saved point's validity and time decide whether that
            // first point is written.
            loadLastPosition();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);


            // Network updates need only coarse permission here, and requestNetworkUpdates also
            // does nothing unless networkEnabled is true.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestNetworkUpdates();
            }

            // если есть разрешение на определение позиции
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                registerGpsStatus();
                requestGpsUpdates();
            }
        } catch (Exception ex) {
            AppLog.exitIfDebugging(ex.getMessage());
        }
    }

    /**
     * Метод для остановки слушания GPS события и позиции из сети.
     */
    public void stop() {
        if (locationManager != null) {
            if (gpsListener != null)
                locationManager.removeUpdates(gpsListener);
            if (networkListener != null)
                locationManager.removeUpdates(networkListener);
            if (gpsStatusListener != null)
                locationManager.removeGpsStatusListener(gpsStatusListener);

            locationManager = null;
        }
    }

    /**
     * Включить слушание событий о получении координат из системы - через GPS
     */
    private void requestGpsUpdates() {
        gpsListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                synchronized (LocationTracker.this) {
                    // Only AVAILABLE counts as fixed; out-of-service and temporarily unavailable
                    // both clear the flag.
                    gpsFixed = (status == LocationProvider.AVAILABLE);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
                gpsFixed = false;
            }

            @Override
            public void onLocationChanged(Location location) {
                synchronized (LocationTracker.this) {
                    lastGpsFixTime = SystemClock.elapsedRealtime();
                    gpsPosition = new GeoPoint(location);
                    gpsFixed = true;
                }

                // The stored point and the one given to listeners are separate objects, so a
                // listener that changes its point does not affect getPosition.
                onNewPosition(new GeoPoint(location));
            }
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsListener);
    }

    private void requestNetworkUpdates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (networkEnabled) {
                // Every provider is scanned, not only the network one, so any provider's last
                // known location can seed networkPosition.
                List<String> providers = locationManager.getAllProviders();
                Location bestLocation = null;
                float bestAccuracy = Float.MAX_VALUE;
                long bestAge = 0;

                // This is a wall-clock cutoff timestamp comparable with Location.getTime, not an
                // age.
                long max_age = System.currentTimeMillis() - MAX_AGE;
                for (String provider : providers) {
                    Location loc = locationManager.getLastKnownLocation(provider);
                    if (loc != null) {
                        float accuracy = loc.getAccuracy();
                        long age = loc.getTime();

                        // Among fresh fixes the smallest accuracy radius wins, so 50 m followed by
                        // 20 m ends with the 20 m one. bestAccuracy stays Float.MAX_VALUE after a
                        // stale pick, so a fresh location found later still replaces it.
                        if (age >= max_age && accuracy < bestAccuracy) {
                            bestLocation = loc;
                            bestAccuracy = accuracy;
                            bestAge = age;
                        } else if (age < max_age && bestAccuracy == Float.MAX_VALUE && age > bestAge) {
                            // устаревшая позиция берется, только пока нет свежей; точность при этом не учитывается
                            bestLocation = loc;
                            bestAge = age;
                        }
                    }
                }

                // With no usable location, networkFixed and networkPosition keep their values and
                // no listener is called.
                if (bestLocation != null) {
                    // A fix taken ten minutes ago gets lastNetworkFixTime equal to elapsedRealtime
                    // minus 600000, so getPosition treats it as ten minutes old.
                    networkFixed = true;
                    // The fix's wall-clock time is moved onto the time-since-boot clock that
                    // getPosition compares against.
                    lastNetworkFixTime = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - bestAge);
                    // GeoPoint(Location) stamps time with the current clock, not the fix time, so
                    // the save throttle in onNewPosition sees this point as new.
                    networkPosition = new GeoPoint(bestLocation);

                    // Listeners here receive networkPosition itself rather than a copy.
                    onNewPosition(networkPosition);
                }

                networkListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        synchronized (LocationTracker.this) {
                            networkFixed = (status == LocationProvider.AVAILABLE);
                        }
                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        networkFixed = false;
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (LocationTracker.this) {
                            lastNetworkFixTime = SystemClock.elapsedRealtime();
                            networkPosition = new GeoPoint(location);
                            networkFixed = true;
                        }

                        onNewPosition(new GeoPoint(location));
                    }
                };

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, networkListener);
            }
        }
    }

    /**
     * Calls every listener while holding the list lock, swallowing each listener's exception so
     * the rest are still called, then saves the point when the throttle allows. A listener must
     * not add or remove listeners from onPosition on the same thread, since that changes the list
     * while it is being iterated.
     */
    private void onNewPosition(GeoPoint newPosition) {
        synchronized (listeners) {
            for (PositionListener listener : listeners) {
                try {
                    listener.onPosition(newPosition);
                } catch (Exception ignored) {
                }
            }
        }

        // The save happens only when the saved point is invalid or its time field is more than 15
        // seconds old: with a point saved at t, a new point at t + 10 s is not written and one at
        // t + 20 s is.
        try {
            // если новая позиция действительная
            if (!newPosition.isInvalid()) {
                // если ранее небыло сохраненной позиции
                if (lastSavedPosition.isInvalid() ||
                        // или сохраненная позиция старше 15 секунд
                        (System.currentTimeMillis() - lastSavedPosition.time)  > 15 * 1000) {
                    // сохранить позицию
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // The coordinates are narrowed to float, so a reloaded point keeps about seven
                    // significant digits.
                    editor.putFloat("lat", newPosition.lat.floatValue());
                    editor.putFloat("lon", newPosition.lon.floatValue());
                    editor.putLong("timeStamp", newPosition.time);
                    editor.commit();

                    lastSavedPosition = newPosition;
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Changes the existing lastSavedPosition in place. With nothing stored, lat and lon read back
     * as NaN and time as 0, so the position stays invalid and the first valid new position is
     * saved.
     */
    private void loadLastPosition() {
        // загрузить позицию
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs != null) {
            lastSavedPosition.lat = (double) prefs.getFloat("lat", Float.NaN);
            lastSavedPosition.lon = (double) prefs.getFloat("lon", Float.NaN);
            lastSavedPosition.time = prefs.getLong("timeStamp", 0);
        }
    }

    private void registerGpsStatus() {
        // зарегистрировать статус GPS, для того, чтобы определить, действительно ли позиция точная
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int i) {
                switch (i) {
                    case GpsStatus.GPS_EVENT_STOPPED:
                        gpsFixed = false;
                        break;
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        gpsFixed = true;
                        break;
                    // Before any fix lastGpsFixTime is 0, so the difference is the time since
                    // boot. With the last fix 45 s ago the flag is set, and with 61 s it is
                    // cleared.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // нужно проверить время последнего события из GPS
                        // если >= 1 минуты, то позиция не точная
                        if (SystemClock.elapsedRealtime() - lastGpsFixTime >= 1000 * 60)
                            gpsFixed = false;
                        else
                            gpsFixed = true;
                        break;
                }
            }
        };

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
    }

    // расстояние по большому кругу, радиус Земли 6372795 м
    public static double distanceMeters(GeoPoint p1, GeoPoint p2) {
        // Both points must be non-null because this check runs outside the try, and an invalid
        // point gives NaN.
        if (p1.isInvalid() || p2.isInvalid()) return Double.NaN;

        double dist = Double.NaN;

        try {
            double lat1 = p1.lat * Math.PI / 180;
            double lat2 = p2.lat * Math.PI / 180;
            double lon1 = p1.lon * Math.PI / 180;
            double lon2 = p2.lon * Math.PI / 180;

            double cosLat1 = Math.cos(lat1);
            double cosLat2 = Math.cos(lat2);
            double sinLat1 = Math.sin(lat1);
            double sinLat2 = Math.sin(lat2);
            double deltaLon = lon2 - lon1;
            double cosDelta = Math.cos(deltaLon);
            // Takes the central angle as atan2 of the cross-product and dot-product terms, which
            // stays accurate for very close and nearly opposite points.
            double angle = Math.atan2(Math.sqrt(Math.pow(Math.sin(deltaLon) * cosLat2, 2.0D)
                    + Math.pow(cosLat1 * sinLat2 - sinLat1 * cosLat2 * cosDelta, 2.0D)), sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosDelta);
            // Two equator points one degree apart give an angle of π/180 ≈ 0.0174533 rad, about
            // 111,226 m.
            dist = angle * 6372795.0D;
        } catch (Exception ignored) {
        }

        return dist;
    }
}
