/*
 * Fills the application's Settings with fixed values (map mode, required destination, disabled
 * optional features, map centre and zoom, server fields) and only then hands over to
 * TaxiApp.onCreate.
 */
package com.braladex.taxiclient.g5taxi136;

import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.TaxiApp;

public class Program extends TaxiApp {
    @Override
    public void onCreate() {
        //Настройки
        settings = new Settings();
        // mapMode also makes Navigator.navigateToMain open the map screen instead of the address
        // list.
        settings.mapMode = true;
        settings.destinationRequired = true;
        settings.supportTicketsEnabled = false;
        settings.callToDriverEnabled = false;
        settings.additionalServicesEnabled = false;
        settings.appearanceSettingsEnabled = false;
        settings.notifyCallToDispatcher = false;
        settings.mapFollow = true;
        settings.tariffChoiceEnabled = false;
        // The map starts centred on this point at zoom level 11, set below; both are plain
        // constants.
        settings.defaultCenter = new GeoPoint(51.3342182, 53.3778055);
        settings.zoom = 11;

        settings.host = "api.dispatch.example";
        settings.aboutShowsAppName = true;
        settings.port = "YOUR_SERVICE_ID";


        // Called last, so settings is already assigned and filled when the base class's onCreate
        // runs.
        super.onCreate();
    }
}
