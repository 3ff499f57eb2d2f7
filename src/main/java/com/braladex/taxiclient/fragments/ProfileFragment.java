/*
 * Shows the user's phone and name: each resume asks the server for the profile, and the getProfile
 * response fills both text views.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ProfileResponse;

public class ProfileFragment extends ActionBarFragment {
    TextView phoneTextView;
    TextView nameTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View resultView) {
        super.initViews(resultView);
        phoneTextView = (TextView) resultView.findViewById(AppResources.ViewIds.phoneTextView);
        nameTextView = (TextView) resultView.findViewById(AppResources.ViewIds.nameTextView);
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig config = new PageConfig();
        config.layoutId = AppResources.LayoutIds.fragment_profile;
        config.navItemId = AppResources.StringIds.nav_profile;
        return config;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on each resume refreshes the fields whenever the screen comes back.
        TaxiApp.server.loadProfile();
    }

    @Override
    public void onMessage(CommandResponse cr) {
        super.onMessage(cr);
        // Only getProfile responses are handled, and each one is cast to ProfileResponse before
        // display.
        switch (cr.getCommand()) {
            case "getProfile":
                ProfileFragment.this.showProfile((ProfileResponse)cr);
                break;
        }
    }

    private void showProfile(ProfileResponse profile) {
        // The text views are assigned in initViews, which has to run before a profile response is
        // shown.
        phoneTextView.setText(profile.phone);
        nameTextView.setText(profile.name);
    }
}
