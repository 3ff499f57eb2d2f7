/*
 * Base for pages shown under the action bar. Each subclass supplies a PageConfig through
 * getPageConfig. onCreateView inflates that config's layout, calls the initViews hook and hides
 * the keyboard. onActivityCreated then uses the same config to set the title, the tinted
 * background and MainActivity's toggle state. Because config is only assigned in onCreateView,
 * onActivityCreated depends on onCreateView having run first. On step events 8 and 12, any page
 * except CurrentOrderFragment jumps to the current order if the session has one.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.model.AppResources.ColorResources;
import com.braladex.taxiclient.model.AppResources.DrawableIds;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

public abstract class ActionBarFragment extends EventListenerFragment {

    /**
     * Called once per onCreateView. Fields a subclass leaves unset keep Java defaults, so the
     * support pages get fullScreen false.
     */
    protected abstract PageConfig getPageConfig();
    protected class PageConfig{
        public int navItemId;
        public int layoutId;
        public boolean fullScreen;
    }
    private PageConfig config;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Pushes the page content down by the action bar's height, so it starts below the bar.
        container.setPadding(0, ThemeUtils.getActionBarHeight(),0,0);
        config = getPageConfig();
        View root = inflater.inflate(config.layoutId, container, false);
        initViews(root);
        Navigator.hideKeyboard();
        return root;
    }


    @Override
    public void onStep(int eventId) {
        super.onStep(eventId);
        switch (eventId){
            case 8:
            case 12:
                // CurrentOrderFragment is skipped so that it does not reopen itself. Other pages
                // only navigate when the session really holds a current order.
                if (!(this instanceof CurrentOrderFragment))
                    if (TaxiApp.orderSession.getCurrentOrder()!=null)
                        Navigator.openCurrentOrder();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        Navigator.hideKeyboard();
        super.onPause();
    }

    /**
     * Hook for subclasses. It runs inside onCreateView on the freshly inflated root, before the
     * view is returned.
     */
    protected void initViews(View root) {

    }

    protected void showKeyboard(EditText target) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput, because the input method opens for the focused
        // view.
        target.requestFocus();
        imm.showSoftInput(target,InputMethodManager.SHOW_IMPLICIT);
        target.setCursorVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(config.navItemId);
            activity.getSupportActionBar().setSubtitle((CharSequence)null);
            // The background is a tinted drawable from the cache. Its alpha is then forced to
            // 0xFF, fully opaque, before it is set on the bar.
            Drawable drawable = DrawableCache.getTinted(DrawableIds.actionbar_background, ColorCache.getColor(ColorResources.theme_color_400));
            drawable.setAlpha(0xFF);
            activity.getSupportActionBar().setBackgroundDrawable(drawable);
            ((MainActivity)activity).animateToggle(config.fullScreen);
        }
    }

    /**
     * Unlike onActivityCreated, this takes plain strings, and a null subtitle clears the line
     * under the title.
     */
    protected void setActionBarTitles(String title, String subtitle) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(title);
            activity.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Returning false leaves back presses to the default handling.
     */
    @Override
    public boolean isBackHandled() {
        return false;
    }
}
