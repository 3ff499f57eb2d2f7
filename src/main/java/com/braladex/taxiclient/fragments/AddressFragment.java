package com.braladex.taxiclient.fragments;

import android.view.View;

import com.braladex.util.AppLog;
import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Address editor
 */
public class AddressFragment extends AddressSearchFragment {

    /**
     * Switches to the custom location provider after the base views exist; the map text link opens
     * the address map.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);

        useCustomPosition = true;

        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFromAddressMap(true);
            }
        });

        // The editor works on a copy of the estimate's fromAddress, so the estimate changes only
        // when onAddressSelected stores the selection. With no result it starts from an empty
        // RoutePoint.
        if (TaxiApp.orderSession.getEstimate().fromAddress == null)
            selectedAddress = new RoutePoint();
        else
            selectedAddress = TaxiApp.orderSession.getEstimate().fromAddress.copy();

        onAddressEditorDone();

    }

    /**
     * Reads the "custom_position" argument into customPosition. Any failure, such as a missing
     * arguments bundle, is only logged and leaves customPosition unchanged.
     */
    private void onAddressEditorDone() {
        try {
            customPosition = (GeoPoint) getArguments().getSerializable("custom_position");
        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.layoutId = AppResources.LayoutIds.fragment_from_address;
        pageConfig.navItemId = AppResources.StringIds.nav_from_address;
        pageConfig.fullScreen = TaxiApp.getSettings().mapMode;

        return pageConfig;
    }

    @Override
    protected void onAddressSelected() {
        try {
            // The old result is read before it is overwritten so that its entrance can be carried
            // over.
            RoutePoint oldFromAddress = TaxiApp.orderSession.getEstimate().fromAddress;
            TaxiApp.orderSession.getEstimate().fromAddress = selectedAddress;

            // keep the entrance from the previous address
            if (oldFromAddress!=null)
                TaxiApp.orderSession.getEstimate().fromAddress.entrance = oldFromAddress.entrance;

            if (TaxiApp.getSettings().useTaximeter) {
                // A null city throws here. The catch below only logs it, and no navigation
                // happens.
                TaxiApp.orderSession.setFromCity(TaxiApp.orderSession.getEstimate().fromAddress.city.id);
            }

            // Addresses with an object name skip the entrance screen. They go to the destination
            // address when destinationRequired is on and the estimate lacks a complete destination,
            // and otherwise straight to the order.
            if (selectedAddress.hasObjectName()) {
                if (TaxiApp.getSettings().destinationRequired && !TaxiApp.orderSession.getEstimate().hasCompleteToAddresses()) {
                    Navigator.openToAddress(0);
                }
                else {
                    Navigator.openOrder(false);
                }
            }
            else {
                Navigator.openEntrance();
            }

        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    @Override
    protected void performSearch(GeoPoint position, String terms) {
        TaxiApp.server.findCities(position, terms, null);
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);
        // On steps 2, 4 and 8 an existing current order always takes over from this editor.
        switch (step) {
            case 2:
            case 4:
            case 8:
                if (TaxiApp.orderSession.getCurrentOrder()!=null)
                    Navigator.openCurrentOrder();
            break;
        }
    }


}
