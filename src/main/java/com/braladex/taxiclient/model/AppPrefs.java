/*
 * Reads three boolean user settings from the app's default SharedPreferences on each call, through
 * TaxiApp's application context. The exit question and vibration default to on, and the
 * navigation-bar colour change defaults to off.
 */
package com.braladex.taxiclient.model;

import android.preference.PreferenceManager;

public class AppPrefs {

    public static boolean isExitQuestionEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(TaxiApp.getAppContext()).getBoolean("pref_on_exit_question", true);
    }

    public static boolean isNavBarColorChanged() {
        return PreferenceManager.getDefaultSharedPreferences(TaxiApp.getAppContext()).getBoolean("pref_change_nav_bar_color", false);
    }

    public static boolean isVibrateEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(TaxiApp.getAppContext()).getBoolean("pref_vibrate", true);
    }

}
