/*
 * Shows the user's routes page. It only supplies the fragment_my_routes layout and nav_my_routes
 * title through getPageConfig, and adds no behavior of its own to creation or view setup.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;

import com.braladex.taxiclient.model.AppResources;

/**
 * Fragment for the user's routes
 */
public class RoutesFragment extends ActionBarFragment {

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.layoutId = AppResources.LayoutIds.fragment_my_routes;
        pageConfig.navItemId = AppResources.StringIds.nav_my_routes;

        return pageConfig;
    }

}
