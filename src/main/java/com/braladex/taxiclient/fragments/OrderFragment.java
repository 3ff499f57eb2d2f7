/*
 * Builds the order form from the session's Estimate and keeps its price display in step with a
 * server price request. updateOrderView rebuilds every row from scratch and then calls
 * updatePriceView, which reads calcPriceState and the estimate's tariffs. requestPrice starts a
 * calculation only while the state is None, and server callbacks through onStep and onEvent move
 * the state to Ok or Fail. Row clicks hand off to Navigator screens, except deletion, which edits
 * toAddresses in place and asks for the price again. When the session already holds a current
 * order, onResume and some steps switch to that order instead.
 */
package com.braladex.taxiclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.braladex.util.AppLog;
import com.braladex.util.PluralUtils;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.TariffList;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.ErrorInfo;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

/**
 * Order form: one pickup row, one row per destination in estimate.toAddresses, a comment row, an
 * optional tariff row and a time row, plus the price block. calcPriceState is saved and restored
 * so a recreated fragment keeps its price request state.
 */
public class OrderFragment extends ActionBarFragment {
    LinearLayout orderDetailLayout;
    TextView priceTextView;
    TextView currencyTextView;
    TextView nextTextView;
    TextView noPriceTextView;
    View priceLayout;
    View panelLayout;
    /**
     * The None default is what lets the first requestPrice call actually send a request;
     * Calculating, Ok and Fail all hold back further requests until something resets the state to
     * None.
     */
    CalcPriceState calcPriceState = CalcPriceState.None;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreCalcState(savedInstanceState);
    }

    /**
     * On first creation savedInstanceState is null, so getSerializable throws inside the try and
     * the catch leaves calcPriceState at None; a bundle without the key returns null, which is
     * also mapped to None.
     */
    private void restoreCalcState(Bundle savedInstanceState) {
        try {
            calcPriceState = (CalcPriceState)savedInstanceState.getSerializable("calcPriceState");
            if (calcPriceState == null) calcPriceState = CalcPriceState.None;
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViews(View resultView) {
        super.initViews(resultView);
        orderDetailLayout = (LinearLayout) resultView.findViewById(AppResources.ViewIds.orderDetailLayout);

        priceTextView = (TextView) resultView.findViewById(AppResources.ViewIds.priceTextView);
        currencyTextView = (TextView) resultView.findViewById(AppResources.ViewIds.currencyTextView);
        noPriceTextView = (TextView) resultView.findViewById(AppResources.ViewIds.noPriceTextView);
        priceLayout = resultView.findViewById(AppResources.ViewIds.priceLayout);
        panelLayout = resultView.findViewById(AppResources.ViewIds.panelLayout);
        nextTextView = (TextView) resultView.findViewById(AppResources.ViewIds.nextTextView);
        ThemeUtils.applyButtonBackground(nextTextView);

        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        // An invalid estimate sends the user to the pickup-address screen instead of drawing the
        // form; updateOrderView would return early on it anyway.
        if (!TaxiApp.orderSession.getEstimate().isValid()) {
            Navigator.openFromAddress(null, true);
        } else {
            updateOrderView();
        }
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig config = new PageConfig();
        config.layoutId = AppResources.LayoutIds.fragment_order;
        config.navItemId = AppResources.StringIds.nav_order;
        config.fullScreen = false;
        return config;
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);

        // Steps 4 and 8 switch to the current order only when one exists, while step 7 opens it
        // without that check.
        switch (step) {
            case 4:
            case 8:
                if (TaxiApp.orderSession.getCurrentOrder() != null)
                    Navigator.openCurrentOrder();
                break;

            case 6:
                // The form is redrawn before the state becomes Ok; once the response has filled
                // tariffs this order does not matter, because updatePriceView reads calcPriceState
                // only while tariffs is null.
                updateOrderView();
                calcPriceState = CalcPriceState.Ok;
                break;

            case 7:
                Navigator.openCurrentOrder();
                break;

            case 13:
                updateOrderView();
                break;
        }
    }

    @Override
    public void onEvent(ErrorInfo error) {
        super.onEvent(error);
        switch (error.code) {
            case "getPrice":
                // A failed getPrice marks the state Fail, so the redraw replaces the calculating
                // text with the message that the dispatcher will set the cost.
                calcPriceState = CalcPriceState.Fail;
                updateOrderView();
                break;
        }
    }

    private void updateOrderView() {
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        // Returning on an invalid estimate leaves the previously drawn rows on screen.
        if (!estimate.isValid()) return;

        priceTextView.setText("");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call rebuilds all rows, so row tags and button visibility always reflect the
        // current size of toAddresses.
        orderDetailLayout.removeAllViews();
        View v;
        ImageView imageView;
        TextView tv;

        v = inflater.inflate(AppResources.LayoutIds.order_field_info, null);
        v.setOnClickListener(emptyAddressClickListener);
        imageView = (ImageView)v.findViewById(AppResources.ViewIds.icon);
        imageView.setImageDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_home_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)));
        tv = (TextView)v.findViewById(AppResources.ViewIds.orderDetailStringTextView);
        if (estimate.fromAddress != null)
            tv.setText(estimate.fromAddress.getFullAddress());
        orderDetailLayout.addView(v);

        for(int i=0; i < estimate.toAddresses.size(); i++) {
            v = inflater.inflate(AppResources.LayoutIds.to_address, null);
            v.setOnClickListener(addressClickListener);
            // The row tag is the destination index that addressClickListener reads back; the add
            // and delete buttons get the same index as their own tag.
            v.setTag(i);
            imageView = (ImageView)v.findViewById(AppResources.ViewIds.icon);
            imageView.setImageDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_flag_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)));
            tv = (TextView)v.findViewById(AppResources.ViewIds.orderDetailStringTextView);
            tv.setText(estimate.toAddresses.get(i).getFullAddress());
            Button btn;
            btn = (Button)v.findViewById(AppResources.ViewIds.addBtn);
            btn.setTag(i);
            // The add button appears only on the last row and only while there are fewer than 4
            // destinations: with 3 destinations row 2 shows it, and with 4 no row does.
            btn.setVisibility(i == estimate.toAddresses.size() - 1 && estimate.toAddresses.size() < 4 ? View.VISIBLE : View.GONE);
            btn.setOnClickListener(addClickListener);
            btn.setBackgroundDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_add_black_36dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)));
            btn = (Button)v.findViewById(AppResources.ViewIds.deleteBtn);
            btn.setTag(i);
            // Delete buttons appear only when there are at least two destinations, so the rows
            // never offer to remove the only one.
            btn.setVisibility(estimate.toAddresses.size() > 1 ? View.VISIBLE: View.GONE);
            btn.setOnClickListener(deleteClickListener);
            btn.setBackgroundDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_clear_black_36dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)));
            orderDetailLayout.addView(v);
        }

        v = inflater.inflate(AppResources.LayoutIds.order_field_info, null);
        v.setOnClickListener(commentClickListener);
        imageView = (ImageView)v.findViewById(AppResources.ViewIds.icon);
        imageView.setImageDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_comment_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.common_text_color)));
        tv = (TextView)v.findViewById(AppResources.ViewIds.orderDetailStringTextView);
        tv.setText(estimate.formatServices(TaxiApp.orderSession.getAdditionalServices()));
        // The hint text depends on whether the additionalServicesEnabled setting is on.
        tv.setHint(TaxiApp.getResourceString(TaxiApp.getSettings().additionalServicesEnabled ? AppResources.StringIds.comment_and_addservices_hint : AppResources.StringIds.comment_only_hint));
        orderDetailLayout.addView(v);

        // The tariff row needs both tariffs on the estimate and the tariffChoiceEnabled setting.
        if (estimate.hasTariffs() && TaxiApp.getSettings().tariffChoiceEnabled) {
            v = inflater.inflate(AppResources.LayoutIds.order_field_info2, null);
            v.setOnClickListener(tariffClickListener);
            imageView = (ImageView) v.findViewById(AppResources.ViewIds.icon);
            imageView.setImageDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_local_taxi_black_24dp, getActivity().getResources().getColor(AppResources.ColorIds.white)));
            tv = (TextView) v.findViewById(AppResources.ViewIds.nameText);
            tv.setText("Тариф");
            tv = (TextView) v.findViewById(AppResources.ViewIds.ValueText);
            tv.setText(estimate.describeTariffs());
            orderDetailLayout.addView(v);
        }

        v = inflater.inflate(AppResources.LayoutIds.order_field_info2, null);
        v.setOnClickListener(timeClickListener);
        imageView = (ImageView)v.findViewById(AppResources.ViewIds.icon);
        imageView.setImageDrawable(DrawableCache.getTinted(AppResources.DrawableIds.ic_clock_white_24dp, getActivity().getResources().getColor(AppResources.ColorIds.white)));
        tv = (TextView)v.findViewById(AppResources.ViewIds.nameText);
        tv.setText("Время");
        tv = (TextView)v.findViewById(AppResources.ViewIds.ValueText);
        tv.setText(estimate.getFormattedTime());
        orderDetailLayout.addView(v);

        // The panel is made visible here, and updatePriceView may hide it again while the price is
        // still being calculated.
        panelLayout.setVisibility(View.VISIBLE);
        updatePriceView(estimate);
    }

    private void updatePriceView(Estimate estimate) {
        // Null tariffs means no price is known yet, and requestPrice sets it to null before each
        // calculation. In the Ok state the switch sets no text.
        if (estimate.tariffs == null) {
            noPriceTextView.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.GONE);
            switch (calcPriceState) {
                case None:
                case Calculating:
                    noPriceTextView.setText("Расчет стоимости...");
                    panelLayout.setVisibility(View.INVISIBLE);
                    break;

                case Fail:
                    noPriceTextView.setText("Стоимость заказа будет рассчитана диспетчером после подтверждения заказа");
                    break;
            }
        } else {
            noPriceTextView.setVisibility(View.GONE);
            priceLayout.setVisibility(View.VISIBLE);
            // With showZonePrices the price comes from the selected tariffs; otherwise it comes
            // from getSinglePrice.
            if (TaxiApp.getSettings().showZonePrices) {
                List<TariffList.Tariff> tariffs = estimate.getSelectedTariffs();
                boolean interval = false;
                // A single tariff of priceType 2 is enough to turn the display into a from-price
                // based on the first tariff's price.
                for (TariffList.Tariff p : tariffs) {
                    if (p.priceType == 2) {
                        interval = true;
                        break;
                    }
                }

                if (tariffs.size() == 0) priceLayout.setVisibility(View.GONE);
                else if (interval) {
                    // The short form divides by 100 and adds a rubleForms word pluralized for the
                    // quotient. It is used only when the price is a multiple of 100 and
                    // hasSpaceForAddresses allows it; otherwise formatPrice renders the price. For
                    // example 25000 shows 250 plus the word for 250, while 25050 goes through
                    // formatPrice.
                    if (hasSpaceForAddresses() && (tariffs.get(0).price % 100) == 0) {
                        priceTextView.setText("от " + Long.toString(tariffs.get(0).price / 100));
                        currencyTextView.setText(PluralUtils.pluralize((int)(tariffs.get(0).price / 100), TaxiApp.orderSession.rubleForms));
                        currencyTextView.setVisibility(View.VISIBLE);
                    } else {
                        priceTextView.setText("от " + TaxiApp.orderSession.formatPrice(tariffs.get(0).price));
                        currencyTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Equal first and last prices are shown as one value; different ones become a
                    // from-to range built from the first and last tariffs after toInternalPrice.
                    if (tariffs.get(tariffs.size() - 1).price == tariffs.get(0).price) {
                        if (hasSpaceForAddresses() && (tariffs.get(0).price % 100) == 0) {
                            priceTextView.setText(Long.toString(tariffs.get(0).price / 100));
                            currencyTextView.setText(PluralUtils.pluralize((int)(tariffs.get(0).price / 100), TaxiApp.orderSession.rubleForms));
                            currencyTextView.setVisibility(View.VISIBLE);
                        } else {
                            priceTextView.setText(TaxiApp.orderSession.formatPrice(tariffs.get(0).price));
                            currencyTextView.setVisibility(View.GONE);
                        }
                    } else {
                        priceTextView.setText("от " + TaxiApp.orderSession.formatPrice(TaxiApp.toInternalPrice(tariffs.get(0).price)));
                        if (tariffs.get(tariffs.size()-1).price != tariffs.get(0).price) {
                            currencyTextView.setText(" до " + TaxiApp.orderSession.formatPrice(TaxiApp.toInternalPrice(tariffs.get(tariffs.size() - 1).price)));
                            currencyTextView.setVisibility(View.VISIBLE);
                        } else {
                            currencyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // A single price of 0 hides the whole price block.
                long price = estimate.getSinglePrice();
                if (price != 0) {
                    if (hasSpaceForAddresses() && (price % 100) == 0) {
                        priceTextView.setText(Long.toString(price / 100));
                        currencyTextView.setText(PluralUtils.pluralize((int)(price / 100), TaxiApp.orderSession.rubleForms));
                        currencyTextView.setVisibility(View.VISIBLE);
                    } else {
                        priceTextView.setText(TaxiApp.orderSession.formatPrice(price));
                        currencyTextView.setVisibility(View.GONE);
                    }
                } else
                    priceLayout.setVisibility(View.GONE);
            }
        }
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening the destination screen at index size targets the slot just past the last
            // destination, so the new address is appended.
            Navigator.openToAddress(TaxiApp.orderSession.getEstimate().toAddresses.size());
        }
    };

    View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer i = (Integer)v.getTag();
            Estimate estimate = TaxiApp.orderSession.getEstimate();
            // The bounds check skips a row whose index no longer exists in toAddresses.
            if (i < estimate.toAddresses.size())
                Navigator.openToAddress(i);
        }
    };

    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = (Integer)v.getTag();
            Estimate estimate = TaxiApp.orderSession.getEstimate();
            // An index past the end is ignored.
            if (i > estimate.toAddresses.size()-1) return;

            // Each later address moves down one place and the duplicated last entry is then
            // removed: [A, B, C] with tag 0 becomes [B, C, C], then [B, C].
            for(; i < estimate.toAddresses.size()-1; i++) {
                estimate.toAddresses.set(i, estimate.toAddresses.get(i + 1));
            }
            estimate.toAddresses.remove(estimate.toAddresses.size()-1);

            // Resetting to None lets requestPrice clear the old tariffs and ask the server again
            // for the shortened route.
            calcPriceState = CalcPriceState.None;
            requestPrice();
        }
    };

    View.OnClickListener emptyAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigator.openFromAddress(null, false);
        }
    };

    View.OnClickListener tariffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigator.openChoiceTariff();
        }
    };

    View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigator.openChoiceReqTime();
        }
    };

    View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Navigator.openComment();
        }
    };

    /**
     * calcPriceState starts at None, requestPrice moves it to Calculating, step 6 sets Ok and a
     * getPrice error sets Fail.
     */
    enum CalcPriceState{ None, Calculating, Ok, Fail}

    // проверяем, хватает ли высоты окна, чтобы вывести цену по зонам при текущем числе точек
    private boolean hasSpaceForAddresses() {
        try {
            // The window height is converted to dp, and 480 dp plus 50 dp per destination must
            // fit: a 640 dp screen leaves 160 dp, enough for 3 destinations (150) but not for 4
            // (200).
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float height = metrics.heightPixels / metrics.density;
            return (height - 480f) >= TaxiApp.orderSession.getEstimate().toAddresses.size() * 50;
        } catch (Exception e) {
            // Any failure is logged and treated as no space, which selects the formatPrice form.
            AppLog.logException(e);
            return false;
        }
    }


    private void submitOrder() {
        // A session that is not logged in goes to registration instead of sending the order.
        if (!TaxiApp.orderSession.isLoggedIn()) {
            Navigator.openRegister(false);
        }
        else {
            // The order is sent, an update is requested and the form is redrawn, in that order.
            TaxiApp.server.sendOrder(TaxiApp.orderSession.getEstimate());
            TaxiApp.server.requestUpdate();
            updateOrderView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An existing current order replaces this screen. Otherwise additional services are loaded
        // when they are enabled and the list is still empty, and then the price is requested.
        if (TaxiApp.orderSession.getCurrentOrder() != null) {
            Navigator.openCurrentOrder();
        } else {
            if (TaxiApp.getSettings().additionalServicesEnabled && TaxiApp.orderSession.getAdditionalServices().size() == 0)
                TaxiApp.server.loadAdditionalServices();
            requestPrice();
        }
    }

    private void requestPrice() {
        // Only the None state starts a calculation, so a resume while Calculating, Ok or Fail just
        // redraws without another request.
        if (calcPriceState == CalcPriceState.None) {
            TaxiApp.orderSession.getEstimate().tariffs = null;
            TaxiApp.server.calculatePrice(TaxiApp.orderSession.getEstimate());
            calcPriceState = CalcPriceState.Calculating;
        }
        updateOrderView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key matches the one read back in restoreCalcState.
        outState.putSerializable("calcPriceState", calcPriceState);
        super.onSaveInstanceState(outState);
    }
}
