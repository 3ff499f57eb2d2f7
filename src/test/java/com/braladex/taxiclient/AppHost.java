package com.braladex.taxiclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.braladex.taxiclient.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part under Robolectric: starts MainActivity as the launcher does, and hands the
 * intents it starts for itself back to it, as Android does for FLAG_ACTIVITY_SINGLE_TOP.
 */
public class AppHost {

    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        deliver(controller);
        return controller;
    }

    public static void deliver(ActivityController<MainActivity> controller) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (MainActivity.class.getName().equals(intent.getComponent().getClassName()))
                controller.newIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
