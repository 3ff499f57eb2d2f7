/*
 * Shows the client's active order on the map. updateGpsButton is the main refresh path: it
 * rebuilds the menu state, the details panel, the car-on-site panel and the action bar title, then
 * redraws the driver marker and fits the map, in that order. It runs on view setup, when the map
 * is ready, on start, on server steps 8 and 9, and when the details panel is toggled. A shared
 * handler and the refreshPaused flag let each setCenter call hold off automatic map fitting for 15
 * seconds before the route is refit. Menu actions and the confirm button send their request
 * through TaxiApp.server and then ask it for an update.
 */
package com.braladex.taxiclient.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braladex.util.AppLog;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.core.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateUtils;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.Notifications;
import com.braladex.taxiclient.utils.ReminderTimer;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.TimeZone;

/**
 * Shows the current order on the map with a collapsible details panel, a "car on site"
 * confirmation and order menu actions. Every refresh re-reads the current order from
 * TaxiApp.orderSession, so none of these methods may assume an order exists.
 */
public class CurrentOrderFragment extends MapFragmentBase {

    /**
     * Assigned in onCreateOptionsMenu after inflation and re-evaluated by updateMenuItems on every
     * refresh.
     */
    MenuItem cancelOrderItem, callToDriverItem, callToDispItem;

    /**
     * Created with the fragment and bound to that thread's looper; it only ever holds the delayed
     * refit posted by updateCenterIfFar, so removeCallbacksAndMessages(null) clears exactly that.
     */
    Handler handler = new Handler();

    /**
     * Rebuilt from scratch by renderOrderFields on each refresh; tapping it flips detailsExpanded.
     */
    LinearLayout orderDetailContainer;

    boolean detailsExpanded;            // показать расширенную инфу по заказу (с адресами)
    View confirmCarOnSiteLayout;   // надпись - машина на месте
    TextView confirmCarOnSiteButton;

    boolean refreshPaused = false;      // если true, то обновление карты приостановлено
    /**
     * Wraps confirmCarOnSiteLayout; updateConfirmButton starts it while the order still needs
     * confirmation and stops it otherwise.
     */
    ReminderTimer confirmCarOnSiteHelper = null;


    @Override
    protected PageConfig getPageConfig() {
        // The base class inflates layoutId and uses navItemId for this page.
        PageConfig _pageConfig = new PageConfig();
        _pageConfig.layoutId = R.layout.fragment_current_order;
        _pageConfig.navItemId = R.string.nav_menu_current_order;
        return _pageConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initViews(View view) {
        super.initViews(view);
        orderDetailContainer = (LinearLayout)view.findViewById(R.id.orderDetailLayout);
        confirmCarOnSiteLayout = view.findViewById(R.id.confirmCarOnSiteLayout);
        confirmCarOnSiteButton = (TextView)view.findViewById(R.id.confirmCarOnSiteButton);
        ThemeUtils.applyButtonBackground(confirmCarOnSiteButton);

        // Clears the local flag right after sending the confirmation so that the following refresh
        // hides the panel and stops the reminder without waiting for the server's update.
        confirmCarOnSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Order order = TaxiApp.orderSession.getCurrentOrder();
                if (order != null) {
                    TaxiApp.server.confirmCarOnSite(order.orderId);
                    TaxiApp.server.requestUpdate();
                    order.confirmCarOnSite = false;
                    updateGpsButton();
                    Notifications.cancelAll();
                }
            }
        });
        // Must be created after confirmCarOnSiteLayout is looked up, because it is built around
        // that view.
        confirmCarOnSiteHelper = new ReminderTimer(confirmCarOnSiteLayout);

        // First render from whatever order the session already holds.
        updateGpsButton();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.current_order, menu);
        callToDriverItem = menu.findItem(R.id.callToDriver);
        cancelOrderItem = menu.findItem(R.id.cancelOrder);
        callToDispItem = menu.findItem(R.id.callToDisp);
        // Called here because the items only exist once the menu is inflated.
        updateMenuItems();
    }

    /**
     * Both items start disabled, so with no order they stay disabled and callToDisp keeps its
     * previous visibility. With an order, callToDisp shows only when a dispatcher phone is set,
     * and callToDriver is enabled once a driver is assigned, or hidden when the setting turns
     * driver calls off. Cancel is disabled for statuses 1, 2 and 6 and enabled for any other
     * status, so status 3 enables it. Any exception is logged and the rest is skipped.
     */
    private void updateMenuItems() {
        try {
            cancelOrderItem.setEnabled(false);
            callToDriverItem.setEnabled(false);
            Order order = TaxiApp.orderSession.getCurrentOrder();
            if (order != null) {
                callToDispItem.setVisible(!TextUtils.isEmpty(TaxiApp.orderSession.getDispatcherPhone()));
                if (callToDriverItem != null) {
                    if (TaxiApp.getSettings().callToDriverEnabled)
                        callToDriverItem.setEnabled(!(order == null || order.driver == null));
                    else
                        callToDriverItem.setVisible(false);
                }
                if (cancelOrderItem != null && order != null) {
                    switch (order.status) {
                        case 1:
                        case 2:
                        case 6:
                            cancelOrderItem.setEnabled(false);
                            break;
                        default:
                            cancelOrderItem.setEnabled(true);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    /**
     * Consumes the three order items and returns true; any other id goes to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.cancelOrder) {
            showCancelDialog();
        } else if (id == R.id.callToDisp) {
            // Without CALL_PHONE this branch only shows the explanation dialog, whose action
            // requests the permission with request code 2; no call is made here.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                AppLog.showDialogWithAction(getContext(), "Разрешение", "Для звонка клиенту программе требуется разрешение на звонки.", new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 2);
                    }
                });
            } else {
                TaxiApp.callDispatcher();
            }
        } else if (id == R.id.callToDriver) {
            requestCallToDriver();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onMapReady() {
        // Refreshes once the map exists so markers and bounds can actually be drawn.
        super.onMapReady();
        updateGpsButton();
    }

    @Override
    protected void setCenter(GeoPoint center) {
        // Every recenter through this method pauses automatic fitting via updateCenterIfFar.
        super.setCenter(center);
        updateCenterIfFar();
    }

    /**
     * Does nothing when there is no current order.
     */
    private void requestCallToDriver() {
        Order order = TaxiApp.orderSession.getCurrentOrder();
        if (order != null) {
            TaxiApp.server.callDriver(order);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateGpsButton();
        // Renders the cached session order first, then asks the server for fresh data, which later
        // arrives as step callbacks.
        TaxiApp.server.requestUpdate();
    }

    @Override
    public void onStop() {
        // Stops the repeating reminder and the pending refit. updateGpsButton, which onStart
        // calls, starts the reminder again while the order still needs confirmation and refits
        // the route.
        confirmCarOnSiteHelper.stop();
        handler.removeCallbacksAndMessages(null);
        // Reset so the first refresh after restarting fits the map normally.
        refreshPaused = false;
        super.onStop();
    }

    /**
     * Step 4 leaves for the main screen once the order is gone; steps 8 and 9 run the full
     * refresh. Step 10 redraws only the driver marker and the route without forcing a fit, so it
     * respects a pause started by setCenter. Other steps are ignored here.
     */
    @Override
    public void onStep(int step) {
        super.onStep(step);

        switch (step) {
            case 4:
                if (TaxiApp.orderSession.getCurrentOrder() == null) {
                    Navigator.navigateToMain(true);
                }
                break;
            case 8:
            case 9:
                updateGpsButton();
                break;
            case 10:
                updateRouteForState();
                updateRoute(false);
                break;
        }
    }

    /**
     * Removing pending callbacks before posting makes each call restart the 15000 ms window: calls
     * at 0 s and 10 s resume fitting at 25 s. The runnable clears the pause and forces a fit.
     */
    protected void updateCenterIfFar() {
        refreshPaused = true;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPaused = false;
                updateRoute(true);
            }
        }, 15000);
    }

    @SuppressLint("DefaultLocale")
    void updateGpsButton() {
        try {
            updateMenuItems();
            Order order = TaxiApp.orderSession.getCurrentOrder();
            renderOrderFields(order);
            updateConfirmButton(order);

            if (order != null) {
                // Immediate orders get the standard title with no subtitle. Other orders get a
                // fixed label and the formatted request time, using the start city's offset when
                // it is known and otherwise the device zone's offset at autoRequestTime.
                if (DateUtils.isNow(order.autoRequestTime, order.filingTime)) {
                    setActionBarTitles(getString(R.string.nav_menu_current_order), (String) null);
                } else {
                    setActionBarTitles("Пред.заказ", DateUtils.formatTimeInZone(order.autoRequestTime, order.filingTime, order.routeStart != null && order.routeStart.city != null
                            ? order.routeStart.city.timeZoneOffset : TimeZone.getDefault().getOffset(order.autoRequestTime)));
                }
            }

            updateRouteForState();
            updateRoute(true);
        } catch (Exception e) {
            AppLog.log(e.getMessage());
        }
    }

    /**
     * With no order the container is just emptied. Expanded mode adds the start address, one row
     * per stop, a services row when that text is non-empty and a price row with an up arrow;
     * collapsed mode adds one summary row of icons with a down arrow. Both modes then add a driver
     * row when a driver is assigned and a status row last.
     */
    private void renderOrderFields(Order order) {
        orderDetailContainer.removeAllViews();
        if (order != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            orderDetailContainer.setOnClickListener(orderDetailClickListener);
            int orderDetailIconColor = getContext().getResources().getColor(R.color.common_text_color);
            if (detailsExpanded) {
                View fieldView = inflater.inflate(R.layout.order_field_info, null);
                fieldView.setBackgroundColor(ColorCache.getColor(R.attr.theme_color_200));
                ImageView iconView = (ImageView)fieldView.findViewById(R.id.icon);
                iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_home_24dp, orderDetailIconColor));
                TextView textView = (TextView)fieldView.findViewById(R.id.orderDetailStringTextView);
                textView.setOnClickListener(marqueeClickListener);
                // When routeStart is null the row keeps the layout's default text.
                if (order.routeStart != null)
                    textView.setText(order.routeStart.getFullAddress());
                orderDetailContainer.addView(fieldView);

                for (int i = 0; i < order.stops.size(); i++) {
                    fieldView = inflater.inflate(R.layout.to_address, null);
                    fieldView.setBackgroundColor(ColorCache.getColor(R.attr.theme_color_200));
                    iconView = (ImageView)fieldView.findViewById(R.id.icon);
                    iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_flag_black_24dp, orderDetailIconColor));
                    textView = (TextView)fieldView.findViewById(R.id.orderDetailStringTextView);
                    textView.setText(order.stops.get(i).getFullAddress());
                    orderDetailContainer.addView(fieldView);
                }

                //строка доп.услуг
                if (!TextUtils.isEmpty(order.getAdditionalServicesText())) {
                    fieldView = inflater.inflate(R.layout.order_field_info, null);
                    fieldView.setBackgroundColor(ColorCache.getColor(R.attr.theme_color_200));
                    iconView = (ImageView)fieldView.findViewById(R.id.icon);
                    iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_comment_black_24dp, getContext().getResources().getColor(R.color.common_text_color)));
                    textView = (TextView)fieldView.findViewById(R.id.orderDetailStringTextView);
                    textView.setText(order.getAdditionalServicesText());
                    orderDetailContainer.addView(fieldView);
                }

                //строка со стоимостью
                fieldView = inflater.inflate(R.layout.order_field_cost_info, null);
                fieldView.setBackgroundColor(ColorCache.getColor(R.attr.theme_color_200));
                iconView = (ImageView)fieldView.findViewById(R.id.icon);
                iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_ruble_24dp, orderDetailIconColor));
                textView = (TextView)fieldView.findViewById(R.id.orderDetailStringTextView);
                textView.setText(order.getPriceText());
                iconView = (ImageView)fieldView.findViewById(R.id.arrowIcon);
                iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_keyboard_arrow_up_black_24dp, orderDetailIconColor));
                orderDetailContainer.addView(fieldView);
            }
            else {
                //короткое представление
                View fieldView = inflater.inflate(R.layout.current_order_short_info, null);

                ImageView icon = (ImageView)fieldView.findViewById(R.id.icon1);
                icon.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_home_24dp, orderDetailIconColor));
                icon = (ImageView)fieldView.findViewById(R.id.icon2);
                icon.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_flag_black_24dp, orderDetailIconColor));
                // The flag icon is hidden when the order has no stops.
                icon.setVisibility(order.stops.size() == 0 ? View.GONE : View.VISIBLE);

                icon = (ImageView)fieldView.findViewById(R.id.icon3);
                if (!TextUtils.isEmpty(order.getAdditionalServicesText()))
                    icon.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_comment_black_24dp, orderDetailIconColor));
                else
                    icon.setVisibility(View.GONE);

                icon = (ImageView)fieldView.findViewById(R.id.icon4);
                icon.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_ruble_24dp, orderDetailIconColor));

                TextView textView = (TextView)fieldView.findViewById(R.id.nameText);
                textView.setText("");
                icon = (ImageView)fieldView.findViewById(R.id.arrowIcon);
                icon.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_keyboard_arrow_down_black_24dp, orderDetailIconColor));
                orderDetailContainer.addView(fieldView);
            }

            if (order.driver != null) {
                View fieldView = inflater.inflate(R.layout.order_field_info, null);
                ImageView iconView = (ImageView)fieldView.findViewById(R.id.icon);
                iconView.setImageDrawable(DrawableCache.getTinted(R.drawable.ic_local_taxi_black_24dp, orderDetailIconColor));
                TextView textView = (TextView)fieldView.findViewById(R.id.orderDetailStringTextView);
                textView.setText(TaxiApp.orderSession.getCurrentOrder().driver.describe());
                // Long driver descriptions scroll instead of being cut off.
                startMarquee(textView);
                orderDetailContainer.addView(fieldView);
            }

            View fieldView = null;
            // The countdown layout is used only for a non-preorder with status 5 and a nonzero
            // minute count; every other case shows just the status text.
            if (!order.preorder && order.carOnSiteLeftMinutes != 0 && order.status == 5) {
                fieldView = inflater.inflate(R.layout.order_field_info2, null);
                ImageView icon = (ImageView)fieldView.findViewById(R.id.icon);
                icon.setVisibility(View.GONE);
                TextView nameText = (TextView)fieldView.findViewById(R.id.nameText);
                nameText.setText(order.getStatusText());
                TextView valueText = (TextView)fieldView.findViewById(R.id.ValueText);
                // 7 minutes shows "7 мин"; 3 or fewer, including negative counts, show a fixed
                // text instead of the number.
                valueText.setText(order.carOnSiteLeftMinutes > 3 ? String.format("%d мин", order.carOnSiteLeftMinutes) : "менее 3 мин");
                valueText.setVisibility(View.VISIBLE);
            } else {
                fieldView = inflater.inflate(R.layout.order_field_info3, null);
                TextView nameText = (TextView)fieldView.findViewById(R.id.nameText);
                nameText.setText(order.getStatusText());
            }
            orderDetailContainer.addView(fieldView);
        }
    }


    private void updateConfirmButton(Order order) {
        // Hidden by default, so with no order the panel stays hidden and the reminder stops.
        confirmCarOnSiteLayout.setVisibility(View.GONE);
        if (order == null)
            confirmCarOnSiteHelper.stop();
        else {
            if (!order.confirmCarOnSite) {
                confirmCarOnSiteHelper.stop();
                confirmCarOnSiteLayout.setVisibility(View.GONE);
            } else {
                // Shown only while the order's confirmCarOnSite flag is set; the reminder keeps
                // running until a later refresh or onStop stops it.
                confirmCarOnSiteLayout.setVisibility(View.VISIBLE);
                confirmCarOnSiteHelper.start();
            }
        }
    }

    /**
     * Statuses 1 and 6 center on stop 0 with marker type 2; all others center on the start point
     * with type 1. Without a driver the driver point is a fresh GeoPoint. updateGpsButton always
     * passes true, so the refreshPaused check only affects step 10.
     */
    private void updateRoute(boolean forceFitBounds) {
        Order order = TaxiApp.orderSession.getCurrentOrder();
        if (order != null) {
            GeoPoint driver = new GeoPoint();
            if (order.driver != null)
                driver = order.driver.position;

            GeoPoint center;
            int markerType;
            switch (order.status) {
                case 1:
                case 6:
                    center = order.getStopPoint(0);
                    markerType = 2;
                    break;
                default:
                    center = order.getStartPoint();
                    markerType = 1;
                    break;
            }
            if (!center.isInvalid())
                showAddressMarker(center, markerType);
            else
                clearAddressMarkers();

            if (!refreshPaused || forceFitBounds) {
                showRoute(center, driver);
            }
        }
    }

    /**
     * If both points are null or invalid, nothing moves; if only one is usable, the map centers on
     * it at zoom 15; if both are, fitBounds frames them together.
     */
    private void showRoute(GeoPoint p1, GeoPoint p2) {
        if (GeoPoint.isNullOrInvalid(p1) && GeoPoint.isNullOrInvalid(p2))
            return;

        if (GeoPoint.isNullOrInvalid(p2))
            setMapCenter(p1, 15);
        else if (GeoPoint.isNullOrInvalid(p1))
            setMapCenter(p2, 15);
        else
            fitBounds(p1, p2);
    }


    /**
     * показывает местоположение водителя
     */
    private void updateRouteForState() {
        Order order = TaxiApp.orderSession.getCurrentOrder();

        // A missing, null or invalid driver position clears the marker.
        if (order != null && order.driver != null && order.driver.position != null && !order.driver.position.isInvalid()) {
            int markerType;
            if (order.status == 5) {
                // Status 5 uses type 1 while more than 5 minutes remain and type 2 after that.
                markerType = order.carOnSiteLeftMinutes > 5 ? 1 : 2;

            } else {
                // Status 4 uses type 3 and status 6 uses type 4; any other status besides 5 clears
                // the marker and returns.
                if (order.status == 4)
                    markerType = 3;
                else {
                    if (order.status != 6) {
                        clearDriverMarker();
                        return;
                    }
                    markerType = 4;
                }
            }

            // Minutes are floored at 3: 1 is passed as 3 and 8 stays 8.
            setDriverPosition(order.driver.position, markerType, order.carOnSiteLeftMinutes > 3 ? order.carOnSiteLeftMinutes : 3);
        } else
            clearDriverMarker();
    }

    /**
     * Marquee scrolling only runs on a focused, selected single-line view; a repeat limit of -1
     * makes it scroll indefinitely.
     */
    public void startMarquee(TextView view) {
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setMarqueeRepeatLimit(-1);
        view.setFocusable(true);
        view.setSingleLine(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setSelected(true);
    }

    /**
     * Toggles between the short and full panel and re-renders everything through updateGpsButton.
     */
    View.OnClickListener orderDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            detailsExpanded = !detailsExpanded;
            updateGpsButton();
        }
    };

    /**
     * Tapping the start address restarts its scrolling.
     */
    View.OnClickListener marqueeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startMarquee((TextView)v);
        }
    };



    /**
     * The order is captured when the dialog opens, and "Да" cancels that order and requests an
     * update. The negative button only closes the dialog.
     */
    private void showCancelDialog() {
        final Order order = TaxiApp.orderSession.getCurrentOrder();
        if (order != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Отмена заказа")
                    .setMessage("Вы действительно хотите отменить заказ?")
                    .setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("Да", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TaxiApp.server.cancelOrder(order);
                    TaxiApp.server.requestUpdate();
                }
            });
            builder.setNegativeButton("Нет", null).show();
        }
    }

}
