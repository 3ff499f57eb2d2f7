/*
 * Shows one past order passed in the "order" argument and lets the user repeat it. initViews wires
 * the repeat button, reads the order with loadOrder and then builds the page with
 * fillOrderDetails, which needs the order to be set first. The details are rows inflated into
 * orderDetailLayout: the start address, one row per stop, an optional comment, the tariff and the
 * time, followed by the price block. Repeating turns the order into a new estimate and opens the
 * order screen, unless an order is already in progress.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braladex.util.AppLog;
import com.braladex.util.PluralUtils;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.DateUtils;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.TimeZone;

/**
 * Fragment with information on the order
 */

public class OrderDetailFragment extends ActionBarFragment {
    /**
     * The order shown on the page, read from the fragment arguments by loadOrder.
     */
    Order order;
    TextView priceText;
    TextView currencyText;
    TextView noPriceText;
    TextView repeatText;

    /**
     * Container that fillOrderDetails empties and then refills with one inflated row per detail.
     */
    LinearLayout orderDetailLayout;
    View priceLayout;


    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        orderDetailLayout = (LinearLayout) view.findViewById(AppResources.ViewIds.orderDetailLayout);
        priceText = (TextView) view.findViewById(AppResources.ViewIds.priceTextView);
        currencyText = (TextView) view.findViewById(AppResources.ViewIds.currencyTextView);
        noPriceText = (TextView) view.findViewById(AppResources.ViewIds.noPriceTextView);
        priceLayout = (View) view.findViewById(AppResources.ViewIds.priceLayout);

        repeatText = (TextView)view.findViewById(AppResources.ViewIds.repeatTextView);
        ThemeUtils.applyButtonBackground(repeatText);

        repeatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatOrder();
            }
        });

        loadOrder();
        fillOrderDetails();
    }

    /**
     * Only one order may run at a time, so an existing current order stops the repeat with an
     * error dialog. Otherwise createEstimate builds a fresh estimate from the stored order and the
     * order screen opens. Any exception there ends in a toast and a log entry rather than a crash.
     */
    void repeatOrder() {
        try {
            if (TaxiApp.orderSession.getCurrentOrder() != null) {
                AppLog.showDialog(getContext(), "Ошибка", "У вас уже есть текущий заказ.");
                return;
            }

            TaxiApp.orderSession.createEstimate(order);
            Navigator.openOrder(false);
        } catch (Exception e) {
            TaxiApp.showToast("Не удалось повторить заказ");
            AppLog.log(e.getMessage());
        }
    }

    /**
     * Any failure, such as a missing arguments bundle, is logged and leaves order as it was.
     */
    private void loadOrder() {
        try {
            order = (Order) getArguments().getSerializable("order");

        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.layoutId = AppResources.LayoutIds.fragment_my_orders_detail;
        pageConfig.navItemId = AppResources.StringIds.nav_my_orders_detail;
        pageConfig.fullScreen = true;

        return pageConfig;
    }

    private void fillOrderDetails() {

        // Rows from an earlier fill are removed first so a rebuild never duplicates them. The
        // repeat button stays hidden until all rows are built.
        orderDetailLayout.removeAllViews();
        repeatText.setVisibility(View.GONE);

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View stringView;
        TextView stringText;
        ImageView icon;

        // Address rows use order_field_info, which has a single text and an icon tinted in the
        // common text color.
        stringView = vi.inflate(AppResources.LayoutIds.order_field_info, null);

        icon = (ImageView) stringView.findViewById(AppResources.ViewIds.icon);
        icon.setImageDrawable( DrawableCache.getTinted( AppResources.DrawableIds.ic_home_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)) );

        stringText = (TextView) stringView
                .findViewById(AppResources.ViewIds.orderDetailStringTextView);
        // When there is no route start the row is still added, and it keeps the text the layout
        // was inflated with.
        if (order.routeStart != null) {
            stringText.setText(order.routeStart.getFullAddress());
        }
        orderDetailLayout.addView(stringView);

        // Stops keep their list order. An order with no stops adds no flag rows.
        for (int i = 0; i < order.stops.size(); i++) {
            stringView = vi.inflate(AppResources.LayoutIds.order_field_info, null);

            icon = (ImageView) stringView.findViewById(AppResources.ViewIds.icon);
            icon.setImageDrawable( DrawableCache.getTinted( AppResources.DrawableIds.ic_flag_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)) );

            stringText = (TextView) stringView
                    .findViewById(AppResources.ViewIds.orderDetailStringTextView);
            stringText.setText(order.stops.get(i).getFullAddress());
            orderDetailLayout.addView(stringView);
        }

        // The comment row appears only for non-empty text. Its hint depends on
        // additionalServicesEnabled.
        if (!TextUtils.isEmpty(order.getAdditionalServicesText())) {
            stringView = vi.inflate(AppResources.LayoutIds.order_field_info, null);

            icon = (ImageView) stringView.findViewById(AppResources.ViewIds.icon);
            icon.setImageDrawable( DrawableCache.getTinted( AppResources.DrawableIds.ic_comment_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)) );

            stringText = (TextView) stringView.findViewById(AppResources.ViewIds.orderDetailStringTextView);
            stringText.setText(order.getAdditionalServicesText());
            stringText.setHint(TaxiApp.getResourceString(
                    TaxiApp.getSettings().additionalServicesEnabled ? AppResources.StringIds.comment_and_addservices_hint : AppResources.StringIds.comment_only_hint));
            orderDetailLayout.addView(stringView);
        }

        // The tariff and time rows use order_field_info2, a name/value pair whose icon is tinted
        // white.
        stringView = vi.inflate(AppResources.LayoutIds.order_field_info2, null);
        icon = (ImageView) stringView.findViewById(AppResources.ViewIds.icon);
        icon.setImageDrawable( DrawableCache.getTinted( AppResources.DrawableIds.ic_local_taxi_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.white)) );
        stringText = (TextView) stringView.findViewById(AppResources.ViewIds.nameText);
        stringText.setText("Тариф");
        stringText = (TextView) stringView.findViewById(AppResources.ViewIds.ValueText);
        stringText.setText(order.tariffName);
        orderDetailLayout.addView(stringView);

        stringView = vi.inflate(AppResources.LayoutIds.order_field_info2, null);
        icon = (ImageView) stringView.findViewById(AppResources.ViewIds.icon);
        icon.setImageDrawable( DrawableCache.getTinted( AppResources.DrawableIds.ic_clock_white_24dp, getActivity().getResources().getColor(AppResources.ColorIds.white)) );
        stringText = (TextView) stringView.findViewById(AppResources.ViewIds.nameText);
        stringText.setText("Время");
        stringText = (TextView) stringView.findViewById(AppResources.ViewIds.ValueText);
        // Time is shown in the start city's zone, or the device's when the start or its city is
        // missing.
        stringText.setText(DateUtils.formatTimeInZone(order.autoRequestTime, order.filingTime, order.routeStart != null && order.routeStart.city != null
                ? order.routeStart.city.timeZoneOffset : TimeZone.getDefault().getOffset(order.autoRequestTime)));
        orderDetailLayout.addView(stringView);

        // The price block is hidden by default and appears only for a non-zero price.
        priceLayout.setVisibility(View.GONE);
        long price = order.getPriceValue();

        if (price != 0) {
            // The price counts hundredths of the main unit. A whole amount such as 25000 shows
            // "250" with the matching plural form from rubleForms. 25050 is not whole, so
            // formatPrice renders it and the separate currency label is hidden.
            if (price % 100 == 0) {
                priceText.setText(Long.toString(price / 100));

                currencyText.setText(PluralUtils.pluralize((int)(price / 100), TaxiApp.orderSession.rubleForms));
                currencyText.setVisibility(View.VISIBLE);
            }
            else {
                priceText.setText(TaxiApp.orderSession.formatPrice(price));
                currencyText.setVisibility(View.GONE);
            }

            priceLayout.setVisibility(View.VISIBLE);
        }

        // The repeat button is shown only after the whole page has been filled without an
        // exception.
        repeatText.setVisibility(View.VISIBLE);
    }

}
