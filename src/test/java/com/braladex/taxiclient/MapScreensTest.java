/*
 * Tests the map screens by calling, from Java, the WebView client and the "android" interface that
 * the fragments register. RecordingWebView keeps every javascript: URL the fragments load, so the
 * tests can check the scripts sent in reply. Each test opens one map (pickup, destination or
 * current order), reports a load or centre change, and checks scripts, texts and the next screen
 * shown.
 */
package com.braladex.taxiclient;

import static com.braladex.taxiclient.AppHost.screen;
import static com.braladex.taxiclient.AppHost.view;
import static com.braladex.taxiclient.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.braladex.taxiclient.fragments.CurrentOrderFragment;
import com.braladex.taxiclient.fragments.EntranceFragment;
import com.braladex.taxiclient.fragments.MapFragment;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.ToAddressMapFragment;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The map screens, driven from the Java side: Robolectric's WebView runs no script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.RecordingWebView.class)
public class MapScreensTest {

    /**
     * Its count of getBestCities replies shows when the pickup map asks for cities again.
     */
    final Recorder listener = new Recorder();

    @After
    public void tearDown() throws Exception {
        // The list is static and shared by every WebView, so it must be emptied between tests.
        RecordingWebView.loaded.clear();
        AppHost.stop();
    }

    static WebView webView() {
        return view(AppResources.ViewIds.yandexWebView);
    }

    /** What the page reports once it has loaded. */
    static void pageLoaded() {
        // Calls the client's onPageFinished as if the page had loaded; the pickup test checks the
        // setup scripts the screen sends in reply.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///android_asset/osm");
        waitFor(() -> true);
    }

    /** The page reports a new centre through the "android" interface, as after a drag. */
    static void dragTo(double lon, double lat) throws Exception {
        Object android = shadowOf(webView()).getJavascriptInterface("android");
        // Found by reflection because the test holds the interface only as an Object.
        Method callback = android.getClass().getMethod("OnCenterChanged", double.class, double.class);
        callback.setAccessible(true);
        // dragTo takes longitude first, but OnCenterChanged is handed latitude first.
        callback.invoke(android, lat, lon);
        waitFor(() -> true);
    }

    /** Robolectric's WebView keeps only the last URL; this one keeps every script loaded into the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because Robolectric makes a shadow per WebView, so one list gathers the URLs of
         * all of them.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // The default implementation still runs, so getLastLoadedUrl keeps working.
            super.loadUrl(url);
        }
    }

    static List<String> scripts() {
        return RecordingWebView.loaded;
    }

    static String text(int id) {
        TextView view = view(id);
        // Hidden views count as empty, so a hidden next button reads as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void openMap() throws Exception {
        AppHost.connect(listener);
        AppHost.start();
        waitFor(() -> screen() instanceof MapFragment);
        // The page has to report its load before the initial scripts are checked.
        pageLoaded();
    }

    @Test
    public void pickupMapAsksForTheAddressAtTheNewCentre() throws Exception {
        openMap();
        // Setup sends the tile source, then centres the map at zoom 11.
        assertTrue(scripts().contains("javascript:init(\"OSM\")"));
        assertTrue(scripts().contains("javascript:setMapCenter(51.33421820, 53.37780550, 11)"));
        dragTo(50.6312, 53.2211);
        // The new centre is looked up as an address, which fills the address field.
        waitFor(() -> text(R.id.addressEditText).equals("Мира, 10"));
        assertEquals("ДАЛЕЕ", text(R.id.nextTextView));
        view(R.id.nextTextView).performClick();
        waitFor(() -> screen() instanceof EntranceFragment);
    }

    @Test
    public void unservedCityNoticeAndFallbackToCities() throws Exception {
        openMap();
        dragTo(52.2501, 52.7801);
        waitFor(() -> text(R.id.unsupportedCityTextView).contains("в Бузулук нет подключенных таксопарков"));
        // The next button is hidden while the city has no connected fleets.
        assertEquals("", text(R.id.nextTextView));

        int cities = listener.count("getBestCities");
        dragTo(51.0, 53.0);
        // A further drag must ask for the best cities again and leave the estimate without a
        // pickup.
        waitFor(() -> listener.count("getBestCities") > cities);
        assertEquals(null, TaxiApp.orderSession.getEstimate().fromAddress);
    }

    @Test
    public void gpsItemCentresTheMapOnThePosition() throws Exception {
        // Coarse location is granted first, so the map can take the network fix below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openMap();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(50.6331);
        fix.setLatitude(53.2222);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        waitFor(() -> true);
        Toolbar toolbar = AppHost.controller.get().findViewById(AppResources.ViewIds.toolbar);
        // Selects the toCoords item as an options-panel tap would.
        AppHost.controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.toCoords));
        // Coordinates are printed with eight decimals (50.6331 as 50.63310000), and the GPS centre
        // uses zoom 17.
        assertEquals("javascript:setMapCenter(50.63310000, 53.22220000, 17)", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void destinationMapStoresTheGeocodedStop() throws Exception {
        // estimate() connects and starts the app, leaving a pickup but no stops.
        Estimate estimate = OrderFlowTest.estimate(OrderFlowTest.KINEL);
        Navigator.openToAddressMap(0);
        waitFor(() -> screen() instanceof ToAddressMapFragment);
        pageLoaded();
        // Index 0 passed to openToAddressMap makes the geocoded address the first stop.
        dragTo(50.6331, 53.2221);
        // The next button reads OK on the destination map once the address is known.
        waitFor(() -> text(R.id.nextTextView).equals("OK"));
        assertEquals("Мира, 14", text(R.id.addressEditText));
        view(R.id.nextTextView).performClick();
        waitFor(() -> screen() instanceof OrderFragment);
        assertEquals("14", estimate.toAddresses.get(0).house);
    }

    @Test
    public void destinationMapGoesBackWhenThePickupIsGone() throws Exception {
        Estimate estimate = OrderFlowTest.estimate(OrderFlowTest.KINEL, "14");
        Navigator.openToAddressMap(0);
        waitFor(() -> screen() instanceof ToAddressMapFragment);
        assertEquals("Мира, 14", text(R.id.addressEditText));

        // Removing the pickup while the screen is paused must send it back to the pickup map on
        // resume.
        estimate.fromAddress = null;
        AppHost.controller.pause().resume();
        waitFor(() -> screen() instanceof MapFragment);
    }

    @Test
    public void currentOrderMapShowsTheMarkersForTheStatus() throws Exception {
        Estimate estimate = OrderFlowTest.estimate(OrderFlowTest.KINEL, "14");
        // estimate() has already connected and started the app. The order is sent straight through
        // TaxiApp.server instead of the order form.
        DispatchServer server = AppHost.server;
        server.tickMillis = 10 * 60000;
        AppHost.register();
        TaxiApp.server.sendOrder(estimate);
        TaxiApp.server.requestUpdate();
        waitFor(() -> screen() instanceof CurrentOrderFragment && TaxiApp.orderSession.getCurrentOrder() != null);
        pageLoaded();
        // At status 0 only the pickup is marked, with 1 as the last argument, and the driver
        // marker is removed.
        assertTrue(scripts().contains("javascript:setAddress( 50.63100000, 53.22100000, 1)"));
        assertTrue(scripts().contains("javascript:deleteDriverMarker( )"));

        // Two ticks take the order from 0 through 3 to 5, when a driver is assigned.
        server.advance(2 * server.tickMillis);
        TaxiApp.server.requestUpdate();
        waitFor(() -> TaxiApp.orderSession.getCurrentOrder().status == 5);
        List<String> scripts = scripts();
        // Each update ends with three scripts: the driver's position, the address marker and a
        // fitto over both. Only the prefix of the driver's longitude is checked.
        String driver = scripts.get(scripts.size() - 3);
        assertTrue(driver, driver.matches("javascript:setDriverPos\\( 50\\.66\\d+, 53\\.22100000, 1, '10'\\)"));
        assertEquals("javascript:setAddress( 50.63100000, 53.22100000, 1)", scripts.get(scripts.size() - 2));
        assertTrue(scripts.get(scripts.size() - 1).startsWith("javascript:fitto( 50.63100000, 53.22100000, 50.66"));

        // Two more ticks pass status 4 and stop at 6, the ride.
        server.advance(2 * server.tickMillis);
        TaxiApp.server.requestUpdate();
        waitFor(() -> TaxiApp.orderSession.getCurrentOrder().status == 6);
        scripts = scripts();
        // At 6 the driver sits on the pickup point, and the address marker moves to the
        // destination with 2 as its last argument. fitto then spans the destination and the
        // pickup.
        assertEquals("javascript:setDriverPos( 50.63100000, 53.22100000, 4, '3')", scripts.get(scripts.size() - 3));
        assertEquals("javascript:setAddress( 50.63300000, 53.22200000, 2)", scripts.get(scripts.size() - 2));
        assertEquals("javascript:fitto( 50.63300000, 53.22200000, 50.63100000, 53.22100000)", scripts.get(scripts.size() - 1));
    }
}
