/*
 * Test host under Robolectric. connect() starts a local DispatchServer on a free port from the
 * stub data and key store, points the settings at it and re-inits TaxiApp until a session id
 * arrives; start() builds MainActivity. deliver() routes each intent the app starts: those for
 * MainActivity come back through newIntent, all others are kept in started. waitFor pumps the main
 * looper, delivers intents and sleeps between checks, so every test waits through it. The static
 * server, controller and started list are shared within a test and cleared by stop() afterwards.
 */
package com.braladex.taxiclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.OrderListener;
import com.braladex.taxiclient.model.TaxiApp;

import dispatch.DispatchServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part under Robolectric: starts MainActivity as the launcher does, and hands the
 * intents it starts for itself back to it, as Android does for FLAG_ACTIVITY_SINGLE_TOP. It also
 * starts the dispatch-server replacement on 127.0.0.1 and points the app at it.
 */
public class AppHost {

    /**
     * Null until connect() and again after stop().
     */
    public static DispatchServer server;
    /**
     * Set by start(); waitFor delivers intents only while it is not null.
     */
    public static ActivityController<MainActivity> controller;
    /** The intents started for other activities than MainActivity, such as calls and settings. */
    public static final List<Intent> started = new ArrayList<>();

    /**
     * Starts the replacement on a free port, points the settings at it and restarts the app's
     * state; the listeners join the new session before it begins. Call it before start().
     */
    public static DispatchServer connect(OrderListener... listeners) throws Exception {
        server = new DispatchServer(new File("stubs/data.xml"));
        // Port 0 lets the server pick a free port; the port it bound is returned and written into
        // the settings as a string.
        int port = server.start(new File("stubs/server.p12"), "dispatch".toCharArray(), 0);
        TaxiApp.getSettings().host = "127.0.0.1";
        TaxiApp.getSettings().port = String.valueOf(port);
        // Reset and then init rebuild the app's connection with the new host and port. Listeners
        // are added after init but before the session wait, so they see the session from its
        // start.
        TaxiApp.reset();
        TaxiApp.init();
        for (OrderListener listener : listeners)
            TaxiApp.orderSession.addListener(listener);
        // A sessionId of 0 means no session; connect returns only once the server has handed one
        // out, or fails after 10 s through waitFor.
        waitFor(() -> TaxiApp.server.sessionId != 0);
        return server;
    }

    /** Ends what a test started, so the next one begins with fresh app state. */
    public static void stop() throws Exception {
        // Skipped when there is no activity or the test already destroyed it.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        TaxiApp.reset();
        controller = null;
        started.clear();
        if (server != null)
            server.stop();
        server = null;
    }

    /**
     * Runs the main looper, its clock and the started screens until the condition holds, for at
     * most 10 s or the given seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    public static void waitFor(BooleanSupplier condition, int seconds) {
        // Multiplying by 1000L keeps the arithmetic in long; the deadline is wall-clock time, not
        // looper time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any pumping, so a condition that already holds returns
        // at once after only the final idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Advances the looper clock by 50 ms, running tasks that are due within it; the real
            // 20 ms sleep below gives the network threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (controller != null)
                deliver(controller);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the last change posted, so assertions see settled views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that MainActivity shows. */
    public static Fragment screen() {
        return controller.get().getSupportFragmentManager().findFragmentById(AppResources.ViewIds.fragment_container);
    }

    /** The texts of the screen's shown views, joined by "|". */
    public static String texts() {
        StringBuilder out = new StringBuilder();
        collect(screen().getView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with their children, so only what
        // a user sees is collected, depth-first in child order; TextView subclasses such as
        // buttons count too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the action and returns the code that the replacement prints for the SMS it stands in for. */
    public static String smsCode(String phone, Runnable action) {
        // System.out is redirected only for the action and the wait, and restored in finally even
        // when the wait times out.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            waitFor(() -> printed.toString().contains("SMS to " + phone + ": "));
        } finally {
            System.setOut(console);
        }
        // The wait above ensures the prefix has been printed, so a single find() locates it and
        // group(1) takes the digits after it.
        Matcher code = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(printed.toString());
        code.find();
        return code.group(1);
    }

    /** Registers the device through the app's own calls, with the code the replacement printed. */
    public static void register() {
        String code = smsCode("89270000000", () -> TaxiApp.server.requestCode("89270000000", ""));
        TaxiApp.server.confirmCode("89270000000", code);
        waitFor(() -> TaxiApp.orderSession.isLoggedIn());
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        // The cast is unchecked: the type the caller assigns to decides it, a wrong type fails
        // with ClassCastException at the call site, and an unknown id gives null.
        return (T) screen().getView().findViewById(id);
    }

    public static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume; deliver then handles
        // intents it started while doing so.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        deliver(controller);
        return controller;
    }

    public static void deliver(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains every started intent; handling one can start more, so the looper is idled after
        // each.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only explicit intents naming MainActivity are handed back; implicit ones, whose
            // component is null, are recorded in started.
            if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName()))
                controller.newIntent(intent);
            else
                started.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
