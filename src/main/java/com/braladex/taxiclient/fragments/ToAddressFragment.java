/*
 * Address search page for one destination slot, chosen by "address_num", which defaults to 0.
 * initViews loads that slot from the estimate into selectedAddress, and tapping the map text opens
 * the map picker for the same slot. onAddressSelected stores the address back into that slot and
 * opens the order, but only when it has a house number. Searches are limited to the pickup city.
 */
package com.braladex.taxiclient.fragments;

import android.view.View;

import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.AppResources.LayoutIds;
import com.braladex.taxiclient.model.AppResources.StringIds;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.util.AppLog;

public class ToAddressFragment extends AddressSearchFragment {

    private int addressNum;

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        // getArguments must not be null here, or initViews throws.
        addressNum = getArguments().getInt("address_num",0);
        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openToAddressMap(addressNum);
            }
        });
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        selectedAddress = estimate.getToAddress(addressNum);
        // A destination without a city takes the city of fromAddress.
        if (selectedAddress.city==null && estimate.fromAddress!=null && estimate.fromAddress.city!=null)
            selectedAddress.city = estimate.fromAddress.city.copy();
    }



    @Override
    protected PageConfig getPageConfig(){
        PageConfig config = new PageConfig();
        config.layoutId = LayoutIds.fragment_to_address;
        config.navItemId = StringIds.nav_to_address;
        config.fullScreen = true;
        return config;
    }


    @Override
    public void onAddressSelected() {
        try {
            // An address without a house number is neither stored nor acted on, so the user stays
            // on this page. Any exception is only logged.
            if (selectedAddress.hasHouseNumber()){
                TaxiApp.orderSession.getEstimate().setToAddress(selectedAddress, addressNum);
                Navigator.openOrder(false);
            }
        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    @Override
    protected void performSearch(GeoPoint geoPoint, String query){
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        // The search is limited to fromAddress's city id, so fromAddress and its city must be set.
        TaxiApp.server.findCities(geoPoint, query, estimate.fromAddress.city.id);
    }
}
