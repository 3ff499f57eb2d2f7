/*
 * Shows the user's orders as list rows with the request time, the start address and the joined
 * destination addresses. Row backgrounds alternate by position. The constructor sorts the list it
 * is given in place, newest filing time first. The caller's list is reordered too, because the
 * reference is stored rather than copied.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class OrdersAdapter extends BaseAdapter {
    final Activity activity;
    ArrayList<Order> orders;

    public OrdersAdapter(Context context, ArrayList<Order> orders) {
        this.activity = (Activity) (context);
        this.orders = orders;
        // The comparison is negated, so larger filing times come first. For example, filingTime
        // 200 sorts before 100. The raw Comparator casts its arguments, so every element must be
        // an Order.
        Collections.sort(this.orders, new Comparator() {
            public int compare(Object o, Object o1) {
                return compareByFilingTime(((Order) o), ((Order) o1));
            }

            public int compareByFilingTime(Order oo1, Order oo2) {
                return -Long.valueOf(oo1.filingTime).compareTo(Long.valueOf(oo2.filingTime));
            }
        });
    }

    public int getCount() {
        return orders.size();
    }

    public Object getItem(int position) {
        return orders.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the same element as getItem, with a type check. It gives null when the element is
     * null or is not an Order.
     */
    public Order getOrder(int position) {
        Object object = orders.get(position);
        return (object !=null && object instanceof Order) ? (Order)object : null ;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Order order = orders.get(position);

        View vi = convertView;
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_my_orders, null);
        }
        // Views are looked up on every bind, because recycled rows carry no cached holder.
        TextView timeTextView = (TextView) vi.findViewById(AppResources.ViewIds.timeTextView);
        TextView addressFromTextView = (TextView) vi.findViewById(AppResources.ViewIds.addressFromTextView);
        TextView addressToTextView = (TextView) vi.findViewById(AppResources.ViewIds.addressToTextView);

        // задание дополнительного цвета фона
        vi.setBackgroundColor(activity.getResources().getColor((position % 2 == 0) ? AppResources.ColorIds.gray_color : AppResources.ColorIds.white));

        // время
        long time = order.autoRequestTime;
        // Device zone offset at that instant minus the city's offset, both in milliseconds.
        // Subtracting it makes device-zone formatting show the city's local time. Device UTC+3 and
        // city UTC+5 give an offset of -7200000, so 12:00 shows as 14:00. Without a start or its
        // city the device's time is shown.
        long offset = order.routeStart == null || order.routeStart.city == null ? 0
                : (TimeZone.getDefault().getOffset(time) - order.routeStart.city.timeZoneOffset);
        timeTextView.setText(DateUtils.formatDateTime(time - offset));

        // from
        addressFromTextView.setText(order.routeStart == null ? "" : order.routeStart.getFullAddress());
        // All stops are shown as one line built by RoutePoint.joinAddresses.
        addressToTextView.setText(RoutePoint.joinAddresses(order.stops));

        return vi;
    }
}
