/*
 * Builds the side navigation menu from the current order session and the app settings. Null
 * entries in the list stand for thin separator lines. rebuild clears and refills the list in
 * display order and then notifies the attached view. Nothing else in the adapter refreshes the
 * list, so changes to login state, the current order, settings or the unread count appear only
 * after another rebuild. getView draws separators as 2dp coloured strips and other entries as
 * inflated rows with a tinted icon, a title and an optional counter badge. The activity is held
 * weakly, and getView returns null once it is gone.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DrawableCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {
    /**
     * One menu entry: a title string resource, an icon drawable resource and a badge count. A
     * count of zero hides the badge.
     */
    public class NavigationItem {

        // заголовок
        public int titleRes;
        // ресурс для иконки
        public int iconRes;

        // счетчик
        public int counter;

        public NavigationItem(int titleRes, int iconRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.counter = 0;
        }

        public NavigationItem(int titleRes, int iconRes, int counter) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.counter = counter;
        }
    }

    /**
     * Entries in display order. A null element marks a separator row, not a real item.
     */
    private ArrayList<NavigationItem> items = new ArrayList<>();
    /**
     * A weak reference does not keep the activity from being collected, which is why getView
     * checks it on every call.
     */
    private WeakReference<Activity> activityRef;

    public NavigationAdapter(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Filled during construction, so the adapter has rows before it is first attached.
        rebuild();
    }

    public void rebuild() {
        items.clear();

        // Without a current order the menu starts with the new-order entry, and with one it starts
        // with the current-order entry instead.
        if (TaxiApp.orderSession.getCurrentOrder()==null) {
            items.add(new NavigationItem(AppResources.StringIds.nav_menu_new_order, AppResources.DrawableIds.ic_new_order_48dp));
        }

        // Заказываю такси (если есть текущий заказ)
        if (TaxiApp.orderSession.getCurrentOrder() != null) {
            items.add(new NavigationItem(AppResources.StringIds.nav_menu_current_order, AppResources.DrawableIds.ic_my_order_48dp));
        }

        if (TaxiApp.orderSession.isLoggedIn()) {
            // Мои поездки (меню все время, если пользователь залогинен)
            items.add(new NavigationItem(AppResources.StringIds.nav_my_orders, AppResources.DrawableIds.ic_my_trips_48dp));

            // Профиль отображаем все время, когда пользователь залогинен
            items.add(new NavigationItem(AppResources.StringIds.nav_profile, AppResources.DrawableIds.ic_profile_48dp));

            // Shown only with the supportTicketsEnabled setting on. The unread count is read once
            // here and changes on screen only after another rebuild.
            if (TaxiApp.getSettings().supportTicketsEnabled) {
                items.add(new NavigationItem(AppResources.StringIds.nav_menu_support_tickets, AppResources.DrawableIds.ic_feedback_black_48dp, TaxiApp.orderSession.getUnreadSupportCount()));
            }

        }

        // separator
        items.add(null);
        // Settings and exit are added on every rebuild. Each is preceded by a separator.
        items.add(new NavigationItem(AppResources.StringIds.nav_menu_settings, AppResources.DrawableIds.ic_settings_48dp));

        // about
        if (TaxiApp.getSettings().mapFollow) {
            // The about entry is added only when the mapFollow setting is on.
            items.add(new NavigationItem(AppResources.StringIds.nav_about, AppResources.DrawableIds.ic_info_outline_black_48dp));
        }

        // separator
        items.add(null);
        items.add(new NavigationItem(AppResources.StringIds.nav_menu_exit, AppResources.DrawableIds.ic_exit_48dp));

        // Tells any attached list that the rows changed, so it redraws them.
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * getItem returns null, so callers read entries here. They get null at separator positions.
     */
    public NavigationItem getNavigationItem(int position) {
        return items.get(position);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) {
            return null;
        }

        View rowView;

        NavigationItem item = items.get(position);
        if (item == null) {
            // Separator rows are built in code rather than inflated, as a full-width strip filled
            // with the common text colour.
            FrameLayout layout = new FrameLayout(activity);

            // Fixed at 2dp high, converted to pixels for the current display.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, TaxiApp.dpToPx(2.0f));
            layout.setLayoutParams(params);
            layout.setBackgroundColor(ColorCache.getColor(AppResources.ColorIds.common_text_color));
            rowView = layout;
        } else {
            // convertView is not reused, and every call builds a new row. This also avoids handing
            // a separator view to an item position or the reverse.
            rowView = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_navigation, null);
            Resources resources = TaxiApp.getContext().getResources();
            int iconColor = resources.getColor(AppResources.ColorIds.common_text_color);
            ImageView imageView = (ImageView) rowView.findViewById(AppResources.ViewIds.icon);
            TextView titleTextView = (TextView) rowView.findViewById(AppResources.ViewIds.title);
            TextView counterTextView = (TextView) rowView.findViewById(AppResources.ViewIds.counter);
            titleTextView.setTextColor(iconColor);
            counterTextView.setTextColor(iconColor);
            // Hidden by default. It is shown only for a nonzero counter, which includes negative
            // values.
            counterTextView.setVisibility(View.GONE);

            if (item.counter != 0) {
                // The badge background is tinted with the theme colour, and its text is switched
                // to white so it stays readable.
                counterTextView.setBackgroundDrawable(DrawableCache.getTinted(AppResources.DrawableIds.badge_fill, ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400)));
                counterTextView.setText(Integer.toString(item.counter));
                counterTextView.setTextColor(resources.getColor(AppResources.ColorIds.white));
                counterTextView.setVisibility(View.VISIBLE);
            }

            // The icon is tinted with the same colour as the title text.
            imageView.setImageDrawable(DrawableCache.getTinted(item.iconRes, iconColor));
            titleTextView.setText(item.titleRes);
        }
        return rowView;
    }
}
