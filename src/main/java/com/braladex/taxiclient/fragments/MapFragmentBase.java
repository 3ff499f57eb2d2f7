/*
 * Shows a map inside a WebView built from a bundled HTML asset and drives it by loading
 * javascript: URLs, while the page calls back through an object registered as "android". initMap
 * loads the page and clears pageLoaded; onPageFinished sets it, passes the tile source and theme,
 * centres the map and calls onMapReady. Every command method checks isMapReady first, so commands
 * sent before the page finishes are dropped rather than queued. Location updates from the shared
 * tracker move mapCenter and lastSavedLocation, and recentre the map only when followLocation is
 * set. Subclasses hook in through onMapReady and onTilesLoading.
 */
package com.braladex.taxiclient.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braladex.util.AppLog;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.location.LocationTracker;
import com.braladex.taxiclient.location.PositionListener;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.io.InputStream;
import java.util.Locale;

/**
 * Базовый класс-фрагмент с картой
 */
public  abstract  class MapFragmentBase extends ActionBarFragment implements PositionListener {

    private WebView webView;
    private View waitTilesLayout;

    private MenuItem gpsMenuItem;

    /**
     * The last known map centre, set by setMapCenter, by updateCenterIfFar and by the page's own
     * centre callbacks; initMap uses it to position a freshly loaded page.
     */
    private GeoPoint mapCenter;

    private JavaScriptCallbacks jsCallbacks;

    /**
     * Holds the most recent setMapCenter command sent to the page.
     */
    private String pendingScript;

    /**
     * Static, so it is shared by every map fragment; onCreate resets it to the tracker's current
     * position.
     */
    private static GeoPoint lastSavedLocation = new GeoPoint();

    /**
     * True only after onPageFinished for the current load; initMap clears it on each reload.
     */
    boolean pageLoaded = false;

    //считаем, что центр карты и текущая позиция слишком далеко, меняется.
    protected boolean followLocation= false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the saved location and the centre start at the tracker's position, which may be
        // invalid; in that case onPageFinished falls back to the default centre from settings.
        lastSavedLocation= TaxiApp.locationTracker.getPosition();
        mapCenter= lastSavedLocation;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);
        switch(step) {
            // Step 14 reloads the map page from scratch, so commands are ignored again until
            // onPageFinished runs.
            case 14:
                initMap();
                break;
        }
    }

    protected GeoPoint getMapCenter() {
        return mapCenter;
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        webView= (WebView)root.findViewById(AppResources.ViewIds.yandexWebView);
        waitTilesLayout= root.findViewById(AppResources.ViewIds.waitTilesLoadLayout);
    }

    @Override
    public void onResume()  {
        super.onResume();
        // The page is reloaded and the JavaScript bridge added again on every resume, because
        // onPause removes the bridge.
        initMap();
        TaxiApp.locationTracker.addListener(this);

        // Runs after the listener is registered, so a position change made while paused is applied
        // immediately.
        updateCenterIfFar();
    }

    @Override
    public void onPause() {
        // Detaches the bridge so the page cannot call into this fragment while it is paused.
        this.webView.removeJavascriptInterface("android");
        TaxiApp.locationTracker.removeListener(this);
        super.onPause();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(AppResources.MenuIds.map, menu);
        gpsMenuItem = menu.findItem(AppResources.ViewIds.toCoords);
        updateGpsButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if(id == AppResources.ViewIds.toCoords) {
            // Zoom 17 on the current position; setMapCenter ignores a null or invalid position.
            setMapCenter(TaxiApp.locationTracker.getPosition(), 17);
            result = true;
        }else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    protected void centerMap(GeoPoint center) {
        if(center != null && !center.isInvalid()) {
            setMapCenter(center, 17);
        }
    }

    /**
     * Longitude comes first in the script call: lon 37.6, lat 55.75, zoom 12 becomes
     * "javascript:setMapCenter(37.60000000, 55.75000000, 12)". Locale.ENGLISH keeps a dot as the
     * decimal separator, since a comma would split the numbers into extra script arguments. Calls
     * made before the page is ready, or with a null or invalid centre, leave mapCenter unchanged.
     */
    protected void setMapCenter(GeoPoint center, int zoom) {
        try {
            if(this.isMapReady() && center != null && !center.isInvalid()) {
                mapCenter= center;
                String command = String.format(Locale.ENGLISH, "javascript:setMapCenter(%.8f, %.8f, %d)", mapCenter.lon, mapCenter.lat, zoom);
                if(!TextUtils.equals(pendingScript, command)) {
                    pendingScript = command;
                }
                webView.loadUrl(pendingScript);
            }
        }catch(Exception ex) {
            AppLog.log(ex.getMessage());
        }
    }

    protected void onMapReady() {

    }

    /**
     * Загрузка webView OSM из assets
     */
    @SuppressLint("SetJavaScriptEnabled")
    void initMap() {
        try {
            // Cleared first so that commands issued while the page reloads are skipped instead of
            // reaching a half-built map.
            pageLoaded= false;
            final String host= "file:///android_asset/";
            jsCallbacks= new JavaScriptCallbacks();
            final String html= loadHtml();
            WebSettings ws= this.webView.getSettings();
            ws.setJavaScriptEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.addJavascriptInterface(jsCallbacks, "android");
            // The asset base URL lets the page resolve its other bundled files relative to the osm
            // folder.
            webView.loadDataWithBaseURL(host+"osm", html, "text/html", "utf-8", null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                @SuppressLint("JavascriptInterface")
                public void onPageFinished(WebView view, String url) {
                    // Must be set before the calls below, since setMapCenter only runs once
                    // isMapReady is true.
                    pageLoaded =true;
                    webView.loadUrl(String.format(Locale.ENGLISH, "javascript:init(\"%s\")", TaxiApp.config.getMapTileSrc()));
                    webView.loadUrl(String.format(Locale.ENGLISH, "javascript:setTheme(\"%s\")", ThemeUtils.getThemeName().toLowerCase(Locale.US)));
                    // An invalid centre falls back to the default centre and zoom from settings; a
                    // valid one uses zoom 17.
                    setMapCenter( mapCenter.isInvalid() ? TaxiApp.getSettings().defaultCenter : mapCenter,
                            mapCenter.isInvalid() ? TaxiApp.getSettings().zoom : 17);
                    onMapReady();
                }
            });
        }catch(Exception ex) {
            AppLog.log(ex.getMessage());
        }
    }

    /**
     * Reached from the page through JavaScriptCallbacks. The page passes lat then lon, and they
     * are reordered for the GeoPoint constructor; the work is posted to the UI thread.
     */
    @JavascriptInterface
    public void OnCenterChanged(final double lat, final double lon) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GeoPoint center= new GeoPoint(lon, lat);
                    setCenter(center);
                }catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        });
    }

    /**
     * Shows or hides the tile-loading overlay and notifies subclasses, both on the UI thread.
     */
    public void setTilesLoading(final boolean loading) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(waitTilesLayout != null) {
                        waitTilesLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                    MapFragmentBase.this.onTilesLoading(loading);
                }catch(Exception ex) {
                    AppLog.logException(ex);
                }
            }
        });
    }

    /**
     * When the fragment has no activity, for example after detaching, the runnable is dropped
     * without running.
     */
    private void runOnUiThread(Runnable r) {
        try {
            Activity act= this.getActivity();
            if(act != null)
                act.runOnUiThread(r);
        }catch(Exception ex) {
            AppLog.log(ex.getMessage());
        }
    }

    @Override
    public void onPosition(GeoPoint position) {
        updateGpsButton();

        updateCenterIfFar();
    }

    /**
     * Если текущая позиция далеко от lastSavedLocation (дальше её точности и дальше 50 м),
     * центр карты переключается на текущие координаты
     */
    private void updateCenterIfFar() {
        GeoPoint savedLocation= TaxiApp.locationTracker.getPosition();
        final double distanceInMeters= LocationTracker.distanceMeters(lastSavedLocation, savedLocation);
        if(distanceInMeters > savedLocation.accuracy && distanceInMeters > 50) {
            lastSavedLocation= savedLocation;
            mapCenter= lastSavedLocation;
            if(followLocation) {
                setMapCenter(savedLocation, 17);
            }
        }
    }

    /**
     * Only records the centre reported by the page and sends no command back, so the page's own
     * move is not echoed to it.
     */
    protected void setCenter(GeoPoint center) {
        mapCenter= center;
        updateGpsButton();
    }

    /**
     * The GPS item is hidden while the tracker has no valid position; its icon is re-tinted white
     * on every update.
     */
    private void updateGpsButton() {
        if(gpsMenuItem != null){
            GeoPoint position= TaxiApp.locationTracker.getPosition();
            gpsMenuItem.setVisible(!GeoPoint.isNullOrInvalid(position));
            gpsMenuItem.setIcon(DrawableCache.getTinted(AppResources.DrawableIds.ic_gps_24dp, TaxiApp.getAppContext().getResources().getColor(AppResources.ColorIds.white)));
        }
    }

    /**
     * A null geoPoint throws inside the try block and is only logged.
     */
    protected void showAddressMarker(GeoPoint geoPoint, int markerType) {
        try {
            if(this.isMapReady() && !geoPoint.isInvalid()) {
                String command = String.format(Locale.ENGLISH, "javascript:setAddress( %.8f, %.8f, %d)", geoPoint.lon,
                        geoPoint.lat, markerType);
                webView.loadUrl(command);
            }
        }catch(Exception ex){
            AppLog.log(ex.getLocalizedMessage());
        }
    }

    protected void clearAddressMarkers() {
        try {
            if(this.isMapReady()) {
                String command = "javascript:deleteAddressMarkers()";
                webView.loadUrl(command);
            }
        }catch(Exception ex){
            AppLog.log(ex.getLocalizedMessage());
        }
    }

    /**
     * Sent as fitto(minLon, minLat, maxLon, maxLat), each corner in longitude-then-latitude order
     * like the other commands.
     */
    protected void fitBounds(GeoPoint min,
                             GeoPoint max) {
        try {
            if(this.isMapReady()) {
                String command = String.format(Locale.ENGLISH, "javascript:fitto( %.8f, %.8f, %.8f, %.8f)",
                        min.lon, min.lat, max.lon, max.lat);
                webView.loadUrl(command);
            }
        }catch(Exception ex){
            AppLog.log(ex.getLocalizedMessage());
        }
    }

    /**
     * Показать позицию водителя на карте
     */
    protected void setDriverPosition(GeoPoint position, int markerType, int minutes) {
        try {
            if(position!=null && this.isMapReady()) {
                // minutes is passed to the script as a quoted string, unlike the other arguments.
                String command = String.format(Locale.ENGLISH,"javascript:setDriverPos( %.8f, %.8f, %d, '%d')",
                        position.lon, position.lat, markerType, minutes);
                webView.loadUrl(command);
            }
        }catch(Exception ex){
            AppLog.log(ex.getLocalizedMessage());
        }
    }

    /**
     * Gate used by every command method; a missing WebView or an unfinished page makes them all do
     * nothing.
     */
    protected boolean isMapReady() {
        return  (this.webView != null && this.pageLoaded);
    }

    protected void onTilesLoading(boolean tilesLoading) {

    }

    protected void clearDriverMarker() {
        try {
            if(this.isMapReady()) {
                webView.loadUrl("javascript:deleteDriverMarker( )");
            }
        }catch(Exception ex){
            AppLog.log(ex.getLocalizedMessage());
        }
    }


    /**
     * The object registered under the name "android". WebView calls its methods off the UI thread,
     * which is why the fragment methods they forward to post their work to the UI thread.
     */
    class JavaScriptCallbacks {

        @JavascriptInterface
        public void OnCenterChanged(double lat, double lon) {
            MapFragmentBase.this.OnCenterChanged(lat, lon);
        }

        @JavascriptInterface
        public void OnTileLoadProcess(boolean busy) {
            setTilesLoading(busy);
        }
    }

    /**
     * Rewrites relative osm_data/ references into absolute asset URLs and swaps the script
     * reference to ol4.js on API 23 and later, or to ol3.js below that.
     */
    String loadHtml() {
        String html= readAsset("osm/osm.html", TaxiApp.getAppContext());
        html= html.replace("osm_data/", "file:///android_asset/osm/osm_data/");
        html=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) ? html.replace("/ol.js","/ol4.js") : html.replace("/ol.js","/ol3.js");
        return html;
    }

    /**
     * Sizes the buffer from available() and fills it in a single read; on any failure the error is
     * logged and an empty string is returned.
     */
    static String readAsset(String assetFilePath, Context context) {
        String content = "";
        try (InputStream is = context.getAssets().open (assetFilePath)) {
            int size = is.available();
            byte [] buffer = new byte[size];
            is.read (buffer);
            content = new String (buffer, "utf-8");
        }
        catch (Exception ex) {
            AppLog.logException(ex);
        }
        return content;
    }
}
