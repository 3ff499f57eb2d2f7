/*
 * Stores the application context in a static field during onCreate so static callers can reach it
 * without a Context of their own; getContext and getAppContext return the same value, which is
 * null before onCreate, when getResourceString throws NullPointerException.
 */
package com.braladex.app;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public class AppHolder extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getResourceString(int resId) {
        return context.getString(resId);
    }
}
