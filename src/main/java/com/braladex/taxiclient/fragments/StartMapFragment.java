/*
 * Lets the user pick the pickup point on a map. The map first centers on the estimate's existing
 * pickup point, and once the map is ready it recenters on the user's tracked position when that
 * position is valid. Next clears the current pickup address and opens the pickup-address screen
 * with the map center. Steps 2, 4 and 8 switch to the current order when one exists.
 */
package com.braladex.taxiclient.fragments;

import android.view.View;
import android.widget.TextView;

import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

/*
    Фрагмент для выбора точки на карте в качестве адреса подачи
 */
public class StartMapFragment extends MapFragmentBase {

    private TextView nextTextView;

    @Override
    protected void initViews(View v) {
        // Centering on the estimate's start point happens before super.initViews runs, and only
        // when a fromAddress exists.
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        if (estimate.fromAddress != null)
            centerMap(estimate.fromAddress.getPoint());
        super.initViews(v);
        nextTextView = (TextView) v.findViewById(AppResources.ViewIds.nextTextView);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TaxiApp.orderSession.getEstimate().fromAddress != null)
                    TaxiApp.orderSession.getEstimate().fromAddress.clear();
                // The map center at the moment of the click is what the pickup-address screen
                // receives.
                Navigator.openFromAddress(StartMapFragment.this.getMapCenter(), false);
            }
        });
        ThemeUtils.applyButtonBackground(nextTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location permission is requested again on every resume.
        TaxiApp.requestLocationPermission();
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig config = new PageConfig();
        config.layoutId = AppResources.LayoutIds.fragment_start_map;
        config.navItemId = AppResources.StringIds.nav_menu_new_order;
        return config;
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);

        switch (step) {
            case 2:
            case 4:
            case 8:
                if (TaxiApp.orderSession.getCurrentOrder() != null)
                    Navigator.openCurrentOrder();
                break;
        }
    }

    @Override
    protected void onMapReady() {
        super.onMapReady();
        // При запуске центрируемся по позиции пользователя
        GeoPoint location = TaxiApp.locationTracker.getPosition();
        // An invalid position leaves the map where initViews centered it; a valid one moves the
        // map there at zoom 14.
        if (!location.isInvalid())
            setMapCenter(location, 14);
    }
}
