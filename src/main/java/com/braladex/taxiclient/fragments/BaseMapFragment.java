/*
 * Sets up the shared address panel of the map screens. initViews finds the address text, next
 * button, unsupported-city text, change-address link and my-location views, and picks a
 * theme-specific home icon. Taps on the address text, the address layout and the change-address
 * link all go to updateCenterIfFar, which does nothing here, so each subclass decides what those
 * taps do by overriding it.
 */
package com.braladex.taxiclient.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.Locale;

public abstract class BaseMapFragment extends MapFragmentBase {
    protected View myLocationLayout;
    protected TextView changeAddressText;
    protected TextView nextButton;
    protected TextView unsupportedCityText;
    protected TextView addressEditText;

    protected ImageView myLocationImage;
    protected View addressLayout;

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        addressEditText = (TextView) view.findViewById(AppResources.ViewIds.addressEditText);
        addressEditText.setFocusable(false);
        addressEditText.setClickable(true);

        addressLayout = (View) view.findViewById(AppResources.ViewIds.addressLayout);

        addressEditText = (TextView) view.findViewById(AppResources.ViewIds.addressEditText);
        addressEditText.setFocusable(false);
        addressEditText.setClickable(true);

        nextButton = (TextView) view.findViewById(AppResources.ViewIds.nextTextView);
        unsupportedCityText = (TextView) view.findViewById(AppResources.ViewIds.unsupportedCityTextView);
        changeAddressText = (TextView) view.findViewById(AppResources.ViewIds.changeAddressTextView);
        addressLayout = (View) view.findViewById(AppResources.ViewIds.addressLayout);

        myLocationImage = (ImageView) view.findViewById(AppResources.ViewIds.myLocationImageView);
        // The icon name is built from the lowercased theme name, and Locale.US keeps that
        // lowercasing the same on every device locale. A result of 0 means no such drawable
        // exists, so the blue icon is used instead.
        int homeIconResId = ThemeUtils.getDrawableResId("map_home_" + ThemeUtils.getThemeName().toLowerCase(Locale.US) + "_72dp");
        myLocationImage.setImageResource(homeIconResId!=0 ? homeIconResId : AppResources.DrawableIds.map_home_blue_72dp);
        myLocationLayout = (View) view.findViewById(AppResources.ViewIds.myLocationLayout);

        addressEditText.setOnClickListener(addressClickListener);
        addressLayout.setOnClickListener(addressClickListener);
        changeAddressText.setOnClickListener(addressClickListener);

    }

    @Override
    protected void onTilesLoading(boolean terminate) {
        super.onTilesLoading(terminate);
    }

    /**
     * Hook for address taps that subclasses override, for example to open an address search.
     */
    protected void updateCenterIfFar() {
        // nothing
    }

    /**
     * One listener is shared by three views so that all of them act alike.
     */
    View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateCenterIfFar();
        }
    };


}
