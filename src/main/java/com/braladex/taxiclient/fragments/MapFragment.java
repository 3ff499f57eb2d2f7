/*
 * Lets the user pick the pickup point by moving the map. Each center change asks the server for
 * addresses, and the "getBestAddresses" reply stores the first result as the estimate's
 * fromAddress. When there is no result, a city lookup follows whose "getBestCities" reply fills
 * bestCity. updateViews then shows the address text and chooses between the next button and the
 * unsupported-city message. Tapping the address, or the next button when there is no house number,
 * drops an unsupported-city address and opens the address search at the map center.
 */
package com.braladex.taxiclient.fragments;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.City;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.network.CitiesResponse;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ObjectsResponse;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Address search on the map
 */
public class MapFragment extends BaseMapFragment {

    /**
     * First city from the latest "getBestCities" reply. It is null when that reply was empty or
     * when an address was found.
     */
    private City bestCity;

    @Override
    protected void initViews(View view) {
        // Centers the map on an address chosen earlier, if there is one, before the base views are
        // set up.
        if (TaxiApp.orderSession.getEstimate().fromAddress != null)
            centerMap(TaxiApp.orderSession.getEstimate().fromAddress.getPoint());

        super.initViews(view);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Estimate estimate = TaxiApp.orderSession.getEstimate();
                // Only an address with a house number can move on to the entrance screen.
                // Otherwise the tap acts like an address tap.
                if (estimate.fromAddress!=null && estimate.fromAddress.hasHouseNumber()) {
                    if (TaxiApp.getSettings().useTaximeter)
                        TaxiApp.orderSession.setFromCity(estimate.fromAddress.city.id);

                    Navigator.openEntrance();
                }
                else {
                    updateCenterIfFar();
                }
            }
        });

        followLocation = true;
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.layoutId = AppResources.LayoutIds.fragment_from_address_map;
        pageConfig.navItemId = AppResources.StringIds.nav_menu_new_order;

        return pageConfig;
    }

    @Override
    protected void setCenter(GeoPoint center) {
        // Each center change asks the server for the addresses at the new point.
        super.setCenter(center);

        updateGpsButton();
    }

    @Override
    protected void updateCenterIfFar() {
        // A result from an unsupported city is dropped before the address search opens at the
        // current map center.
        RoutePoint oldAddress = TaxiApp.orderSession.getEstimate().fromAddress;

        // remove search result if the city unsupported
        if (oldAddress!=null && !oldAddress.supportedCity)
            TaxiApp.orderSession.getEstimate().fromAddress = null;

        Navigator.openFromAddress(getMapCenter(), false);
    }

    /**
     * The reply arrives in onMessage as "getBestAddresses". Nothing is sent while the center is
     * null or invalid.
     */
    void updateGpsButton() {
        // request address
        GeoPoint center = getMapCenter();
        if (!GeoPoint.isNullOrInvalid(center)) {
            TaxiApp.server.findAddressesByDefault(center, null);
        }
    }

    /**
     * Fallback for when no address was found: asks for cities at the map center with empty search
     * terms, and the reply comes back as "getBestCities".
     */
    void requestAddress() {
        // request address
        GeoPoint center = getMapCenter();
        if (!GeoPoint.isNullOrInvalid(center)) {
            TaxiApp.server.findCities(center, "", null);
        }
    }

    @Override
    public void onMessage(CommandResponse response) {
        super.onMessage(response);

        switch (response.getCommand()) {
            case "getBestAddresses":
                ObjectsResponse objectsResponse = (ObjectsResponse)response;

                // The entrance entered for the previous address carries over to the new one, so
                // moving the map keeps it.
                RoutePoint oldAddress = TaxiApp.orderSession.getEstimate().fromAddress;
                TaxiApp.orderSession.getEstimate().fromAddress =
                        objectsResponse.objects.size() >0 ? objectsResponse.objects.get(0) : null;

                if (oldAddress!=null && TaxiApp.orderSession.getEstimate().fromAddress!=null)
                    TaxiApp.orderSession.getEstimate().fromAddress.entrance = oldAddress.entrance;

                // With no address only a city can be shown, so a city lookup starts. With an
                // address, the old bestCity is cleared.
                if (TaxiApp.orderSession.getEstimate().fromAddress == null)
                    requestAddress();
                else
                    bestCity = null;

                updateViews();

                break;
            case "getBestCities":
                CitiesResponse citiesResponse = (CitiesResponse)response;

                bestCity = null;
                if (citiesResponse.cities.size() != 0)
                    bestCity = citiesResponse.cities.get(0);

                updateViews();

                break;
        }
    }


    @Override
    public void onStep(int step) {
        super.onStep(step);
        // Step 1 repeats the address lookup for the current center. Steps 2, 4 and 8 open the
        // current order when one exists.
        switch (step) {
            case 1:
                updateGpsButton();
                break;
            case 2:
            case 4:
            case 8:
                if (TaxiApp.orderSession.getCurrentOrder()!=null)
                    Navigator.openCurrentOrder();
                break;
        }
    }

    /**
     * The text is the local address, or only the city name when the street is empty, or blank when
     * there is no address.
     */
    private void updateViews() {
        RoutePoint address = TaxiApp.orderSession.getEstimate().fromAddress;
        String addressText = "";
        if (address != null) {
            if (TextUtils.isEmpty(address.streetName)) {
                if (address.city != null)
                    addressText = address.city.name;
            } else {
                addressText = address.getLocalAddress();
            }
        }

        addressEditText.setText(addressText);

        // When there is no address or its city is missing, both the button and the message are
        // hidden. An unsupported city shows a message naming that city in place of the button.
        if (address != null && (address == null || address.city != null)) {
            if (address != null && !address.supportedCity) {
                nextButton.setVisibility(View.GONE);

                unsupportedCityText.setVisibility(View.VISIBLE);
                unsupportedCityText.setText(
                        String.format("К сожалению, в настоящий момент в %s нет подключенных таксопарков", address.city.name));
            } else {
                nextButton.setVisibility(View.VISIBLE);
                unsupportedCityText.setVisibility(View.GONE);
                Resources resources = getResources();
                // With a house number the button is a normal next step. Without one it offers
                // manual entry in the secondary color.
                if (address.hasHouseNumber()) {
                    nextButton.setText("ДАЛЕЕ");
                    nextButton.setTextColor(resources.getColor(AppResources.ColorIds.map_text_color));
                } else {
                    nextButton.setText("ЗАДАТЬ ВРУЧНУЮ");
                    nextButton.setTextColor(resources.getColor(AppResources.ColorIds.map_text_second_color));
                }
            }
        } else {
            nextButton.setVisibility(View.GONE);
            unsupportedCityText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Location permission is requested and the panel refreshed on every resume, because
        // fromAddress is shared with other screens and may have changed meanwhile.
        TaxiApp.requestLocationPermission();
        updateViews();
    }
}
