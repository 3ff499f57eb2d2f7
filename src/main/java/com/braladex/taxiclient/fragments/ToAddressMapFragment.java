/*
 * Map picker for one destination slot of the estimate. A new map center or step event 1 triggers a
 * server search for the best addresses near the center, within the pickup city. A
 * "getBestAddresses" reply sets address to its first result. An empty reply triggers a city lookup
 * instead. refreshViews shows the address text and chooses between the next button and the
 * unsupported-city notice. confirmAddress stores the address and opens the order, otherwise the
 * page is left through back.
 */
package com.braladex.taxiclient.fragments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.AppResources.LayoutIds;
import com.braladex.taxiclient.model.AppResources.StringIds;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ObjectsResponse;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.util.AppLog;

public class ToAddressMapFragment extends BaseMapFragment {

    private int addressNum;
    RoutePoint address;

    @Override
    protected void initViews(View root) {
        addressNum = getArguments().getInt("address_num");
        // address and the action bar title are set before super.initViews runs.
        address = TaxiApp.orderSession.getEstimate().getToAddress(addressNum);
        updateAddressTitle();
        super.initViews(root);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAddress();
            }
        });
    }

    /**
     * Here this method only leaves the page through a back press. confirmAddress calls it whenever
     * the address cannot be used.
     */
    @Override
    protected void updateCenterIfFar() {
        getActivity().onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshViews();
    }

    private void updateAddressTitle() {
        if (address != null)
            setActionBarTitles(address.getFullAddress(), null);
    }

    private void confirmAddress() {
        try {
            Estimate estimate = TaxiApp.orderSession.getEstimate();
            // A missing address or one without a house number is not stored; the page is left
            // instead.
            if (address==null || !address.hasHouseNumber()){
                updateCenterIfFar();
            } else {
                TaxiApp.orderSession.getEstimate().setToAddress(address, addressNum);
                if (!address.hasHouseNumber()){
                    updateCenterIfFar();
                }else
                    Navigator.openOrder(false);
            }
        } catch (Exception e) {
            AppLog.log(e.getMessage());
            // Any failure while confirming also leaves the page.
            getActivity().onBackPressed();
        }
    }

    @Override
    protected PageConfig getPageConfig(){
        PageConfig config = new PageConfig();
        config.layoutId = LayoutIds.fragment_to_address_map;
        config.navItemId = StringIds.nav_to_address;
        config.fullScreen = true;
        return config;
    }

    @Override
    protected void setCenter(GeoPoint center) {
        super.setCenter(center);
        updateGpsButton();
    }

    void updateGpsButton(){
        GeoPoint geoPoint = getMapCenter();
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        if (GeoPoint.isNullOrInvalid(geoPoint))
            return;
        // Needs fromAddress and its city to be set; an invalid or missing center sends no request.
        TaxiApp.server.findAddressesByDefault(geoPoint, estimate.fromAddress.city);
    }

    @Override
    public void onMessage(CommandResponse message) {
        super.onMessage(message);
        switch (message.getCommand()){
            case "getBestAddresses":
                ObjectsResponse response = (ObjectsResponse)message;

                handleBestAddresses(response);
                break;
        }
    }


    void selectDefaultAddress() {
        GeoPoint geoPoint = getMapCenter();
        if (GeoPoint.isNullOrInvalid(geoPoint))
            return;
        TaxiApp.server.findCities(geoPoint, "", TaxiApp.orderSession.getEstimate().fromAddress.city.id);
    }

    private void handleBestAddresses(ObjectsResponse response) {
        // Only the first result is used. An empty list sets address to null.
        address = response.objects.size() > 0 ? response.objects.get(0) : null;
        if (address==null)
            selectDefaultAddress();
        refreshViews();
    }

    private void refreshViews(){
        RoutePoint currentAddress = TaxiApp.orderSession.getEstimate().fromAddress;
        // Without a pickup address there is nothing to compare with, so the page is left.
        if (currentAddress==null) {
            getActivity().onBackPressed();
            return;
        }
        RoutePoint address = this.address;
        String addressText = "";
        if (address!=null){
            // Without a street name, the city's streetName is shown. An address in fromAddress's
            // city gets its local form; any other city gets the full form.
            if (TextUtils.isEmpty(address.streetName)){
                if (address.city!=null)
                    addressText = address.city.name;
            } else {
                if (TextUtils.equals(currentAddress.getCityId(), address.getCityId()))
                    addressText = address.getLocalAddress();
                else
                    addressText = address.getFullAddress();
            }
        }
        addressEditText.setText(addressText);

        // With no address, or an address without a city, neither the button nor the notice is
        // shown.
        if (address==null || address!=null && address.city==null) {
            nextButton.setVisibility(View.GONE);
            unsupportedCityText.setVisibility(View.GONE);
            return;
        }

        // A known but unsupported city hides the button and shows a notice that names that city.
        if (address!=null && !address.supportedCity) {
            nextButton.setVisibility(View.GONE);
            unsupportedCityText.setVisibility(View.VISIBLE);

            unsupportedCityText.setText( String.format("К сожалению, в настоящий момент нет возможности доставить вас в %s", address.city.name));
            return;
        }

        nextButton.setVisibility(View.VISIBLE);
        unsupportedCityText.setVisibility(View.GONE);
        Resources resources = getResources();
        // With a house number the button confirms. Without one it offers manual entry, in the
        // secondary text color.
        if (address.hasHouseNumber()){
            nextButton.setText("OK");
            nextButton.setTextColor(resources.getColor(com.braladex.taxiclient.model.AppResources.ColorIds.map_text_color));
        }else {
            nextButton.setText("ЗАДАТЬ ВРУЧНУЮ");
            nextButton.setTextColor(resources.getColor(com.braladex.taxiclient.model.AppResources.ColorIds.map_text_second_color));
        }
    }

    @Override
    public void onStep(int eventId) {
        super.onStep(eventId);
        switch (eventId){
            case 1:
                // Step event 1 repeats the address lookup for the current map center.
                updateGpsButton();
                break;
        }
    }
}
