/*
 * Finds and applies the user's chosen theme. The name is read from the default SharedPreferences
 * key "pref_key_theme", falling back to a string resource, and is mapped to the style
 * "AppTheme.<name>". resolveColorAttr reads colors from that style for ColorCache. applyTheme sets
 * the style on an activity and colors the system bars. recreateIfThemeChanged compares a stored id
 * with the current one; on a change it calls resetTheme, which clears both caches and updates the
 * application context, and then restarts the activity.
 */
package com.braladex.taxiclient.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.braladex.taxiclient.model.AppPrefs;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;

public class ThemeUtils {
    /**
     * Получаем цвет из темы по идентификатору атрибута цвета.
     */
    public static int resolveColorAttr(int colorAttr) {
        Context context = TaxiApp.getContext();
        int color = 0;
        try {
            int resourceId = getThemeResId();
            // 0 means no style named AppTheme.<name> exists, so the theme declared for the
            // application is used instead.
            if (resourceId == 0) {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo =
                        packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
                resourceId = applicationInfo.theme;
            }
            Resources.Theme theme = context.getTheme();
            // Passing a style id reads colorAttr as that style defines it, not as the context's
            // current theme does.
            TypedArray typedArray = theme.obtainStyledAttributes(resourceId, new int[]{colorAttr});

            // A missing attribute gives 0, and any exception above also leaves color at 0.
            color = typedArray.getColor(0, 0);

            // Once recycled, typedArray must not be read again.
            typedArray.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return color;
    }

    /**
     * Если в настройках изменился выбранный тема,
     * происходит пересоздание активити с новым темой.
     * А также сбрасывается текущая тема во всем приложении.
     */
    public static void recreateIfThemeChanged(Activity activity, int themeId) {
        // themeId should be the value applyTheme returned when the activity was set up; a
        // different current id means the preference has changed.
        if (themeId != getThemeResId()) {
            // The caches are cleared before the restart, so the new activity resolves colors and
            // tints against the new theme.
            ThemeUtils.resetTheme();
            Intent intent = new Intent(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
            // Starting a fresh instance and finishing this one recreates the screen; NO_ANIMATION
            // hides the switch.
            activity.finish();
        }
    }

    public static int getActionBarHeight() {
        return TaxiApp.getDimensionPx(AppResources.DimenResources.abc_action_bar_default_height_material);
    }

    public static String getThemeName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TaxiApp.getContext());
        // The string resource default_theme is used until the user picks a theme.
        return prefs.getString("pref_key_theme", TaxiApp.getResourceString(AppResources.StringIds.default_theme));
    }

    public static int getThemeResId() {
        // getIdentifier returns 0 when no such style exists, and callers then skip setTheme.
        return TaxiApp.getContext().getResources().getIdentifier("AppTheme." + getThemeName(),
                "style", TaxiApp.getContext().getPackageName());
    }

    public static int getDrawableResId(String name) {
        return TaxiApp.getContext().getResources().getIdentifier(name,
                "drawable", TaxiApp.getContext().getPackageName());
    }

    //Сбрасывает кэши цветов и иконок и применяет текущую тему к приложению
    public static void resetTheme() {
        ColorCache.clear();
        DrawableCache.clear();
        // The application context gets the theme too, so lookups through TaxiApp.getContext() use
        // it.
        int id = getThemeResId();
        if (id != 0)
            TaxiApp.getContext().setTheme(id);
    }

    public static int applyTheme(Activity activity) {
        if (activity == null)
            return 0;
        // setTheme affects only views inflated afterwards. The returned id is what
        // recreateIfThemeChanged later compares against.
        int id = getThemeResId();
        if (id != 0)
            activity.setTheme(id);
        applyWindowColors(activity);
        return id;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private static void applyWindowColors(Activity activity) {
        // Status and navigation bar colors can only be set from Lollipop on; older versions keep
        // the system colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ColorCache.getColor(AppResources.ColorResources.theme_color_900));
            // The navigation bar takes the dark theme color only when that preference is on;
            // otherwise it is opaque black.
            activity.getWindow().setNavigationBarColor(AppPrefs.isNavBarColorChanged() ? ColorCache.getColor(AppResources.ColorResources.theme_color_900) : 0xFF000000);
        }
    }

    public static void applyButtonBackground(View button) {
        Drawable buttonDrawable = TaxiApp.getContext().getResources().getDrawable(AppResources.DrawableIds.button_action);
        // MULTIPLY blends the theme color into the drawable's own shading instead of painting over
        // it flat.
        buttonDrawable.setColorFilter(new PorterDuffColorFilter(ColorCache.getColor(AppResources.ColorResources.theme_color_400), PorterDuff.Mode.MULTIPLY));
        button.setBackgroundDrawable(buttonDrawable);
    }

}
