/*
 * Application class that holds app-wide state in static fields, so any code can reach the session,
 * config, server client and location tracker without a context. onCreate records the instance and
 * hooks activity lifecycle callbacks that track the current activity and how many activities are
 * resumed. It then loads the config and runs init, which rebuilds the shared objects and starts
 * location tracking, the server connection and idle monitoring. reset stops those services and
 * lets init run again. The remaining static helpers for sound, units, prices, calls, toasts and
 * permissions depend on getAppContext and on the state set up here.
 */
package com.braladex.taxiclient.model;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import com.braladex.app.AppHolder;
import com.braladex.util.AppLog;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.location.LocationTracker;
import com.braladex.taxiclient.network.ServerClient;
import com.braladex.taxiclient.utils.Notifications;

public class TaxiApp extends AppHolder {

    /**
     * Read through getSettings and by toInternalPrice and fromInternalPrice.
     */
    protected Settings settings;
    /**
     * These four are created at class load and replaced again by init, so a reference cached
     * before init points to the replaced object.
     */
    public static OrderSession orderSession = new OrderSession();
    public static AppConfig config = new AppConfig();
    public static ServerClient server = new ServerClient();
    public static LocationTracker locationTracker = new LocationTracker();

    private static TaxiApp instance;
    private static DisplayMetrics displayMetrics;
    private static IdleMonitor idleMonitor = new IdleMonitor();
    /**
     * Held weakly, so tracking an activity does not keep it alive after it is destroyed.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Incremented on resume and decremented on pause; a value above zero means some activity is in
     * the foreground.
     */
    private static int resumedActivities;
    private static MediaPlayer player;
    /**
     * Guards init and is cleared by reset.
     */
    private static boolean initialized;

    @Override
    public void onCreate() {
        // Set before super.onCreate and init, since getSettings and the price helpers go through
        // getInstance.
        instance = this;
        super.onCreate();

        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        AppConfig.init(TaxiApp.getAppContext());

        init();
    }

    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The current activity is updated on create, start and resume but never cleared. It
            // can therefore refer to a paused or stopped activity, or read as null once collected.
            if(getCurrentActivity() != activity)
                currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // When switching from A to B, A's pause brings the count from 1 to 0 and B's resume
            // brings it back to 1.
            resumedActivities--;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivities++;
            if(getCurrentActivity() != activity)
                currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if(getCurrentActivity() != activity)
                currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }
    };

    public static Settings getSettings() {
        return getInstance().settings;
    }

    public static TaxiApp getInstance() {
        return instance;
    }

    /**
     * Runs once until reset(). config.load() must precede reading the last city. The listener is
     * added before loadCertificate, which starts the server.
     */
    public static void init() {
        // Set before the work starts, so any call to init made while it runs returns at once.
        if(initialized) return;
        initialized = true;
        // Fresh objects replace those from class load or an earlier run.
        orderSession = new OrderSession();
        config = new AppConfig();
        server = new ServerClient();
        locationTracker = new LocationTracker();

        // dpToPx depends on this field, which stays null until init runs.
        displayMetrics = getAppContext().getResources().getDisplayMetrics();
        config.load();
        if(getSettings().useTaximeter)
            orderSession.fromCity = config.getLastFromCity();
        startLocationTracker();
        server.addListener(orderSession);
        loadCertificate();
        idleMonitor.start();
        Notifications.cancelAll();
    }


    public static void reset() {
        try {
            // Cleared first, so init can run again even if a stop below throws. Such a throw skips
            // the remaining stops and is only logged.
            initialized = false;
            server.stop();
            locationTracker.stop();
            idleMonitor.stop();
            releasePlayer();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void loadCertificate() {
        Certificate certificate;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Reads the X.509 certificate packaged in assets as server.cer. If that fails, the
            // message is logged and the server is not started.
            certificate = certificateFactory.generateCertificate(getAppContext().getAssets().open("server.cer"));
        } catch (Exception e) {
            AppLog.log(e.getMessage());
            return;
        }
        // Connects using the host and port from settings, two empty strings and the loaded
        // certificate.
        server.start(TaxiApp.getSettings().host, TaxiApp.getSettings().port, "", "", certificate);
    }

    public static boolean isTablet() {
        boolean res = false;
        try {
            DisplayMetrics dm = getAppContext().getResources().getDisplayMetrics();
            // Shortest screen side in dp: 1200x1920 px at density 2.0 gives 600, a tablet, while
            // 1080x1920 at 3.0 gives 360, not a tablet.
            int dps = (int)(Math.min(dm.heightPixels, dm.widthPixels) / dm.density);
            res = dps >= 480;
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
        return res;
    }

    public static boolean isActivityResumed()
    {
        return resumedActivities > 0;
    }

    public static void playSound(int resid) {
        try {
            // Only one player exists at a time: a sound still playing is released before the new
            // one starts.
            releasePlayer();
            // MediaPlayer.create returns null on failure; the exception that follows is caught and
            // logged below.
            player = MediaPlayer.create(getAppContext(), resid);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    // Frees the player once its sound ends.
                    p.release();
                }
            });
            player.start();
        }
        catch (Exception e) {
            AppLog.log(e.toString());
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public static int getDimensionPx(int rid) {
        Resources resources = getAppContext().getResources();
        return resources.getDimensionPixelSize(rid);
    }

    public static int dpToPx(float dp) {
        // Needs the displayMetrics set by init. For example, 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * displayMetrics.density);
    }

    public static Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public static long toInternalPrice(long value) {
        // With priceInCents set, server amounts are scaled by 100, so 150 becomes 15000; otherwise
        // values pass through unchanged.
        return getInstance().settings.priceInCents ? value * 100L : value;
    }

    public static long fromInternalPrice(long value) {
        // Integer division drops any remainder, so 15099 becomes 150.
        return getInstance().settings.priceInCents ? value / 100L : value;
    }

    public static void callDispatcher() {
        // Uses the current activity both for the check and to start the call, so an activity must
        // be tracked. Without the CALL_PHONE grant nothing happens and no request is made.
        int code = ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.CALL_PHONE);
        if (code == PackageManager.PERMISSION_GRANTED) {
            // When the settings ask for it, the server is told about the call before the dialer
            // starts.
            if(TaxiApp.getSettings().notifyCallToDispatcher) {
                server.beginCallToDisp();
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TaxiApp.orderSession.getDispatcherPhone()));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(callIntent);
        }
    }

    public static void startLocationTracker() {
        locationTracker.start(TaxiApp.getAppContext(), true);
    }

    public static void showToast(String text) {
        Toast toastCenter = Toast.makeText(TaxiApp.getAppContext(), text, Toast.LENGTH_SHORT);
        toastCenter.setGravity(Gravity.CENTER, 0, 0);
        toastCenter.show();
    }

    private static boolean permissionRequested = false;

    public static void requestLocationPermission() {
        // The flag is set before the dialog shows, so the explanation appears at most once per
        // process even if the user declines.
        if (permissionRequested) return;
        final Activity activity = TaxiApp.getCurrentActivity();
        if (activity == null) return;
        // Asks when either the fine or the coarse location permission is missing.
        if ((ContextCompat.checkSelfPermission(TaxiApp.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            permissionRequested = true;
            AppLog.showDialogWithAction(activity, "Разрешение", "Для работы некоторых полезных функций программы требуется доступ к геоданным.", new Runnable() {
                @Override
                public void run() {
                    // Runs as the dialog's action; request code 1 comes back in the activity's
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            });
        }
    }

    /**
     * Inner class, so each instance belongs to a TaxiApp; the fields start with the defaults shown
     * here.
     */
    public class Settings {
        public String host;
        public String port;

        public boolean mapMode = false;
        public boolean destinationRequired = false;
        public boolean supportTicketsEnabled = false;
        public boolean callToDriverEnabled = false;
        public boolean additionalServicesEnabled = false;
        public boolean appearanceSettingsEnabled = false;
        public boolean notifyCallToDispatcher = false;
        /**
         * Decides whether toInternalPrice and fromInternalPrice scale amounts by 100.
         */
        public boolean priceInCents = false;
        public GeoPoint defaultCenter = new GeoPoint(84.98, 56.5);
        public int zoom = 12;
        public boolean mapFollow = false;
        /**
         * When set, init restores the last departure city into the order session.
         */
        public boolean useTaximeter = false;
        public boolean tariffChoiceEnabled = true;
        public boolean aboutShowsAppName = false;
        public boolean showZonePrices = false;
    }
}
