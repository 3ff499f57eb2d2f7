/*
 * Robolectric tests for the app around the order: drawer rows, back and exit, settings and theme,
 * about, routes, start map, location and the idle reset. Most tests drive MainActivity through
 * AppHost and leave cleanup to AppHost.stop(); the settings and theme tests build their activities
 * themselves and destroy them. open() sends a screen and its params straight to the running
 * activity as a new intent. Preferences and TaxiApp settings are written before an activity is
 * built, because the tests expect them to be read when it is created.
 */
package com.braladex.taxiclient;

import static com.braladex.taxiclient.AppHost.screen;
import static com.braladex.taxiclient.AppHost.texts;
import static com.braladex.taxiclient.AppHost.view;
import static com.braladex.taxiclient.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;
import com.braladex.taxiclient.adapter.NavigationAdapter;
import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.AddressFragment;
import com.braladex.taxiclient.fragments.CommentFragment;
import com.braladex.taxiclient.fragments.MapFragment;
import com.braladex.taxiclient.fragments.OrdersListFragment;
import com.braladex.taxiclient.fragments.ProfileFragment;
import com.braladex.taxiclient.fragments.RoutesFragment;
import com.braladex.taxiclient.fragments.StartMapFragment;
import com.braladex.taxiclient.fragments.SupportTicketsFragment;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.Notifications;
import com.braladex.taxiclient.utils.ThemeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The app around the order: drawer, back and exit, settings, about, routes, start map, location, idle reset. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Goes through newIntent instead of Navigator so a test can pass its own Bundle, such as
     * skip_stack; waitFor with a condition that is already true runs only its final idle, enough
     * for the screen to be shown on return.
     */
    static void open(Navigator.Screen screen, Bundle params) {
        AppHost.controller.newIntent(new Intent(app(), MainActivity.class).putExtra("action", screen).putExtra("params", params));
        waitFor(() -> true);
    }

    @Test
    public void drawerRowsFollowTheStateAndLeadToTheirScreens() throws Exception {
        // Enabled before connect so the drawer includes the support tickets row and reaches nine
        // rows.
        TaxiApp.getSettings().supportTicketsEnabled = true;
        AppHost.connect();
        MainActivity activity = AppHost.start().get();
        AppHost.register();
        ListView drawer = activity.findViewById(AppResources.ViewIds.navigation_list);
        NavigationAdapter menu = (NavigationAdapter) drawer.getAdapter();
        waitFor(() -> menu.getCount() == 9);
        // Indexes match drawer positions; null marks a position without a navigation item, which
        // getNavigationItem returns as null.
        Class<?>[] screens = {MapFragment.class, OrdersListFragment.class, ProfileFragment.class, SupportTicketsFragment.class,
                null, SettingsActivity.class, AboutFragment.class, null, AlertDialog.class};
        // Walking backwards lets the settings row, clicked after the exit row, be the first intent
        // in started, so get(0) is its own; the map row at 0 comes last for the final check.
        for (int i = screens.length - 1; i >= 0; i--) {
            if (screens[i] == null) {
                assertNull(menu.getNavigationItem(i));
                continue;
            }
            // The draft comment is refilled before each click; the assertion after the loop then
            // shows the map row, clicked last, clears it.
            TaxiApp.orderSession.getEstimate().comment = "черновик";
            drawer.performItemClick(null, i, 0);
            int row = i;
            if (screens[i] == SettingsActivity.class)
                waitFor(() -> !AppHost.started.isEmpty() && AppHost.started.get(0).getComponent().getClassName().equals(SettingsActivity.class.getName()));
            else if (screens[i] == AlertDialog.class)
                assertEquals(activity.getString(AppResources.StringIds.exit_question), message(ShadowDialog.getLatestDialog()));
            else
                waitFor(() -> screens[row].isInstance(screen()));
        }
        assertEquals("", TaxiApp.orderSession.getEstimate().comment);
    }

    static String message(android.app.Dialog dialog) {
        // Reads the standard message text view of the dialog.
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backPopsTheStackSkippingMarkedEntriesThenAsksToExit() throws Exception {
        MainActivity activity = AppHost.start().get();
        // With Comment beneath an About opened with skip_stack, one back lands on the map rather
        // than on Comment, and a second back on the map asks to exit.
        Navigator.openComment();
        waitFor(() -> screen() instanceof CommentFragment);
        Bundle skip = new Bundle();
        skip.putBoolean("skip_stack", true);
        open(Navigator.Screen.About, skip);
        assertTrue(screen() instanceof AboutFragment);

        activity.onBackPressed();
        waitFor(() -> screen() instanceof MapFragment);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выйти из программы?", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing is polled, as the confirm button's handler may post it.
        waitFor(activity::isFinishing);
        assertEquals(0, TaxiApp.server.sessionId);
    }

    @Test
    public void withoutTheExitQuestionBackOnTheMainScreenExitsAtOnce() throws Exception {
        // commit() writes synchronously, so the preference is in place before the activity starts.
        prefs().edit().putBoolean("pref_on_exit_question", false).commit();
        MainActivity activity = AppHost.start().get();
        activity.onBackPressed();
        // No wait is needed: the activity finishes inside onBackPressed, and no dialog was shown.
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsShowThePreferencesUnderTheToolbar() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The content view's first child is a LinearLayout whose first child is the toolbar, above
        // the preferences.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        assertEquals("Настройки", ((Toolbar) root.getChildAt(0)).getTitle().toString());
        // Two preferences by default; the theme preference appears only with
        // appearanceSettingsEnabled, which is why a fresh activity is built after turning it on.
        assertEquals(2, settings.getPreferenceScreen().getPreferenceCount());
        assertNull(settings.findPreference("pref_key_theme"));

        controller.pause().stop().destroy();
        TaxiApp.getSettings().appearanceSettingsEnabled = true;
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(3, controller.get().getPreferenceScreen().getPreferenceCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void aChangedThemeRecreatesSettingsAndTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The default theme's 400 colour is blue.
        assertEquals(app().getResources().getColor(R.color.blue_400), ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400));
        // Main is paused and stopped but not destroyed, so it can later be restarted to notice the
        // changed theme.
        main.pause().stop();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Clears earlier starts so the next started activity read is the one settings starts after
        // the change.
        shadowOf(app()).clearNextStartedActivities();
        // The change is handled synchronously: settings finishes at once and starts a new settings
        // activity.
        prefs().edit().putString("pref_key_theme", "Green").commit();
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // Returning to main after the theme changed makes it finish and start itself again,
        // without FLAG_ACTIVITY_NO_HISTORY.
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(0, again.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Both the theme resource and the cached colours now follow Green.
        assertEquals(R.style.AppTheme_Green, ThemeUtils.getThemeResId());
        assertEquals(app().getResources().getColor(R.color.green_400), ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400));
        main.pause().stop().destroy();
    }

    @Test
    public void navBarColourAndVibrationFollowTheirPreferences() {
        // Both preferences are written before start, so the activity sets the navigation bar
        // colour when it is created.
        prefs().edit().putBoolean("pref_change_nav_bar_color", true).putBoolean("pref_vibrate", false).commit();
        MainActivity activity = AppHost.start().get();
        assertEquals(app().getResources().getColor(R.color.blue_900), activity.getWindow().getNavigationBarColor());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notifications.show(app(), "Машина подъехала");
        // With vibration off the notification has no vibrate pattern; turned on, the pattern has
        // five entries.
        assertNull(shadowOf(notifications).getAllNotifications().get(0).vibrate);

        prefs().edit().putBoolean("pref_vibrate", true).commit();
        Notifications.show(app(), "Машина подъехала");
        assertEquals(5, shadowOf(notifications).getAllNotifications().get(0).vibrate.length);
    }

    @Test
    public void aboutShowsTheAppOrTheVendorAndRoutesOpen() throws Exception {
        AppHost.start();
        Navigator.openAbout();
        waitFor(() -> screen() instanceof AboutFragment);
        // The about screen shows exactly two visible texts: the app name and an empty one.
        assertEquals("Программа \"Такси\"||", texts());

        // The flag takes effect only for a newly created about screen, so it is reopened through
        // open().
        TaxiApp.getSettings().aboutShowsAppName = false;
        open(Navigator.Screen.About, new Bundle());
        assertTrue(texts().contains("|https://vendor-site.example/|"));

        Navigator.openMyRoutes();
        waitFor(() -> screen() instanceof RoutesFragment);
    }

    @Test
    public void startMapButtonClearsThePickupAndSearchesAtTheCentre() throws Exception {
        AppHost.start();
        // A real pickup is set first so that the start map's clearing can be seen.
        TaxiApp.orderSession.getEstimate().fromAddress = OrderFlowTest.address(OrderFlowTest.KINEL, "Мира", "10", "50.63100 53.22100");
        open(Navigator.Screen.StartMap, new Bundle());
        assertTrue(screen() instanceof StartMapFragment);
        // Next clears the pickup's street to "" and passes the tracker's current position as the
        // address screen's custom_position argument.
        view(R.id.nextTextView).performClick();
        waitFor(() -> screen() instanceof AddressFragment);
        assertEquals("", TaxiApp.orderSession.getEstimate().fromAddress.streetName);
        assertEquals(TaxiApp.locationTracker.getPosition(), screen().getArguments().getSerializable("custom_position"));
    }

    /** A network fix: the host's LocationManager refuses the GpsStatus listener that GPS tracking registers first. */
    static Location fix(double lon, double lat) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void grantLocation() {
        // Grants both fine and coarse location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void locationFixBecomesThePositionAndIsSavedForTheNextStart() {
        // Granted before reset and init so the new tracker starts with permission.
        grantLocation();
        TaxiApp.reset();
        TaxiApp.init();
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(50.631, 53.221));
        waitFor(() -> true);
        GeoPoint position = TaxiApp.locationTracker.getPosition();
        assertEquals(50.631, position.lon, 1e-6);
        SharedPreferences saved = app().getSharedPreferences("GpsLastPos.xml", Context.MODE_PRIVATE);
        // The position is saved as floats in GpsLastPos.xml, hence the looser tolerance than for
        // the in-memory double.
        assertEquals(53.221f, saved.getFloat("lat", 0), 1e-4);

        shadowOf(locations).simulateLocation(fix(50.7, 53.3));
        waitFor(() -> true);
        assertEquals(50.7, TaxiApp.locationTracker.getPosition().lon, 1e-6);
        // The position follows the second fix while the saved lon still holds the first, so not
        // every fix is written out.
        assertEquals(50.631f, saved.getFloat("lon", 0), 1e-4);

        // With permission denied, a freshly built tracker starts from the saved position of the
        // first fix.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TaxiApp.reset();
        TaxiApp.init();
        assertEquals(50.631, TaxiApp.locationTracker.getPosition().lon, 1e-4);
    }

    @Test
    public void locationPermissionIsAskedOnceAndItsGrantRestartsTracking() throws Exception {
        // The static flag is reset by reflection so this test sees the first request regardless of
        // earlier tests in the same run.
        Field asked = TaxiApp.class.getDeclaredField("permissionRequested");
        asked.setAccessible(true);
        asked.set(null, false);
        MainActivity activity = AppHost.start().get();
        // Confirming the explanation dialog leads to the system request with request code 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        // A second request shows no new dialog, since the permission is asked only once.
        TaxiApp.requestLocationPermission();
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());

        Navigator.openAbout();
        waitFor(() -> screen() instanceof AboutFragment);
        grantLocation();
        // The result is delivered by hand while About is shown; a grant restarts tracking and
        // brings back the map, and the simulated fix then reaches the tracker.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> screen() instanceof MapFragment);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(50.5, 53.5));
        waitFor(() -> true);
        assertEquals(50.5, TaxiApp.locationTracker.getPosition().lon, 1e-6);
    }

    @Test
    public void idleAppWithoutOrderResetsItself() throws Exception {
        AppHost.connect();
        AppHost.start();
        // Pausing only leaves the activity alive but not resumed, which is what the idle monitor
        // looks for.
        AppHost.controller.pause();
        assertFalse(TaxiApp.isActivityResumed());
        // The monitor looks first after a minute, and resets a minute after it first saw the app idle.
        long end = System.currentTimeMillis() + 150000;
        waitFor(() -> TaxiApp.server.sessionId == 0 || System.currentTimeMillis() > end, 150);
        assertEquals(0, TaxiApp.server.sessionId);
        // Stopped and destroyed here, so stop() in tearDown finds it destroyed and skips it.
        AppHost.controller.stop().destroy();
    }
}
