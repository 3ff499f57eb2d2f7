/*
 * Gathers generated R constants into static nested classes by resource kind, so other code writes
 * AppResources.ViewIds.x or AppResources.LayoutIds.x instead of using R directly. Every field is a
 * plain int taken from R, so the compiler cannot catch an id of one kind passed where another kind
 * is expected, and removing or renaming a resource breaks compilation here. The classes hold no
 * state and no methods. CityAutocompleteAdapter, for instance, inflates
 * LayoutIds.item_address_autocomplete and looks up ViewIds.nameTextView and ViewIds.descTextView
 * inside it.
 */
package com.braladex.taxiclient.model;

/**
 * Resource ids grouped by kind; each field is the R value of the same name.
 */
public class AppResources {

    /**
     * View ids from R.id, passed to findViewById on a view or activity. An id that is not in the
     * searched layout gives null, not an error.
     */
    public static class ViewIds {
        public static final int ValueText = R.id.ValueText;
        public static final int aboutTextView = R.id.aboutTextView;
        public static final int aboutTextView2 = R.id.aboutTextView2;
        public static final int addBtn = R.id.addBtn;
        public static final int addServiceDescTextView = R.id.addServiceDescTextView;
        public static final int addServiceNameTextView = R.id.addServiceNameTextView;
        public static final int addSupportTicket = R.id.addSupportTicket;
        public static final int addressEditText = R.id.addressEditText;
        public static final int addressFromTextView = R.id.addressFromTextView;
        public static final int addressLayout = R.id.addressLayout;
        public static final int addressToTextView = R.id.addressToTextView;
        public static final int changeAddressTextView = R.id.changeAddressTextView;
        public static final int codeEditText = R.id.codeEditText;
        public static final int counter = R.id.counter;
        public static final int currencyTextView = R.id.currencyTextView;
        public static final int dateItemTextView = R.id.dateItemTextView;
        public static final int deleteBtn = R.id.deleteBtn;
        /**
         * descTextView and nameTextView are the two ids that CityAutocompleteAdapter.getView
         * expects in every row it inflates from item_address_autocomplete. It calls setText on
         * both without a null check.
         */
        public static final int descTextView = R.id.descTextView;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int enableCheckbox = R.id.enableCheckbox;
        public static final int fragment_container = R.id.fragment_container;
        public static final int icon = R.id.icon;
        public static final int iconSendMessage = R.id.iconSendMessage;
        public static final int infoTextView = R.id.infoTextView;
        public static final int messageCountTextView = R.id.messageCountTextView;
        public static final int messageEditText = R.id.messageEditText;
        public static final int messageLayout = R.id.messageLayout;
        public static final int messageTextView = R.id.messageTextView;
        public static final int messagesListView = R.id.messagesListView;
        public static final int myLocationImageView = R.id.myLocationImageView;
        public static final int myLocationLayout = R.id.myLocationLayout;
        public static final int nameText = R.id.nameText;
        public static final int nameTextView = R.id.nameTextView;
        public static final int navigation_list = R.id.navigation_list;
        public static final int nextTextView = R.id.nextTextView;
        public static final int noPriceTextView = R.id.noPriceTextView;
        public static final int orderDetailLayout = R.id.orderDetailLayout;
        public static final int orderDetailStringTextView = R.id.orderDetailStringTextView;
        public static final int ordersListView = R.id.ordersListView;
        public static final int panelLayout = R.id.panelLayout;
        public static final int phoneEditText = R.id.phoneEditText;
        public static final int phoneTextView = R.id.phoneTextView;
        public static final int priceLayout = R.id.priceLayout;
        public static final int priceTextView = R.id.priceTextView;
        public static final int repeatTextView = R.id.repeatTextView;
        public static final int sendCodeTextView = R.id.sendCodeTextView;
        public static final int tariffDescTextView = R.id.tariffDescTextView;
        public static final int tariffNameTextView = R.id.tariffNameTextView;
        public static final int tariffPriceTextView = R.id.tariffPriceTextView;
        public static final int timeTextView = R.id.timeTextView;
        public static final int title = R.id.title;
        public static final int titleTextView = R.id.titleTextView;
        public static final int toCoords = R.id.toCoords;
        public static final int toolbar = R.id.toolbar;
        public static final int unsupportedCityTextView = R.id.unsupportedCityTextView;
        public static final int useTariffCheckBox = R.id.useTariffCheckBox;
        public static final int waitTilesLoadLayout = R.id.waitTilesLoadLayout;
        public static final int yandexWebView = R.id.yandexWebView;
    }

    /**
     * Layout ids from R.layout, given to LayoutInflater.inflate or setContentView.
     */
    public static class LayoutIds {
        public static final int activity_main = R.layout.activity_main;
        public static final int fragment_about = R.layout.fragment_about;
        public static final int fragment_from_address = R.layout.fragment_from_address;
        public static final int fragment_from_address_map = R.layout.fragment_from_address_map;
        public static final int fragment_my_orders = R.layout.fragment_my_orders;
        public static final int fragment_my_orders_detail = R.layout.fragment_my_orders_detail;
        public static final int fragment_my_routes = R.layout.fragment_my_routes;
        public static final int fragment_navigation = R.layout.fragment_navigation;
        public static final int fragment_order = R.layout.fragment_order;
        public static final int fragment_profile = R.layout.fragment_profile;
        public static final int fragment_register = R.layout.fragment_register;
        public static final int fragment_start_map = R.layout.fragment_start_map;
        public static final int fragment_support_ticket = R.layout.fragment_support_ticket;
        public static final int fragment_support_tickets = R.layout.fragment_support_tickets;
        public static final int fragment_to_address = R.layout.fragment_to_address;
        public static final int fragment_to_address_map = R.layout.fragment_to_address_map;
        public static final int item_additional_service = R.layout.item_additional_service;
        /**
         * This is the row layout inflated by CityAutocompleteAdapter.getView, so it must keep the
         * nameTextView and descTextView ids.
         */
        public static final int item_address_autocomplete = R.layout.item_address_autocomplete;
        public static final int item_choice_date_list_view = R.layout.item_choice_date_list_view;
        public static final int item_my_orders = R.layout.item_my_orders;
        public static final int item_navigation = R.layout.item_navigation;
        public static final int item_support_message = R.layout.item_support_message;
        public static final int item_support_ticket = R.layout.item_support_ticket;
        public static final int item_tariff_list_view = R.layout.item_tariff_list_view;
        public static final int order_field_info = R.layout.order_field_info;
        public static final int order_field_info2 = R.layout.order_field_info2;
        public static final int settings_title = R.layout.settings_title;
        public static final int to_address = R.layout.to_address;
    }

    /**
     * String ids from R.string. AppHolder.getResourceString turns any of them into text through
     * the application context, so the text follows that context's configuration.
     */
    public static class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int comment_and_addservices_hint = R.string.comment_and_addservices_hint;
        public static final int comment_only_hint = R.string.comment_only_hint;
        public static final int default_theme = R.string.default_theme;
        public static final int exit = R.string.exit;
        public static final int exit_question = R.string.exit_question;
        public static final int nav_about = R.string.nav_about;
        public static final int nav_from_address = R.string.nav_from_address;
        public static final int nav_menu_current_order = R.string.nav_menu_current_order;
        public static final int nav_menu_exit = R.string.nav_menu_exit;
        public static final int nav_menu_new_order = R.string.nav_menu_new_order;
        public static final int nav_menu_settings = R.string.nav_menu_settings;
        public static final int nav_menu_support_tickets = R.string.nav_menu_support_tickets;
        public static final int nav_my_orders = R.string.nav_my_orders;
        public static final int nav_my_orders_detail = R.string.nav_my_orders_detail;
        public static final int nav_my_routes = R.string.nav_my_routes;
        public static final int nav_order = R.string.nav_order;
        public static final int nav_profile = R.string.nav_profile;
        public static final int nav_register = R.string.nav_register;
        public static final int nav_support_ticket = R.string.nav_support_ticket;
        public static final int nav_support_tickets = R.string.nav_support_tickets;
        public static final int nav_to_address = R.string.nav_to_address;
        public static final int navigation_drawer_close = R.string.navigation_drawer_close;
        public static final int navigation_drawer_open = R.string.navigation_drawer_open;
        public static final int no = R.string.no;
        public static final int notification_car_on_site = R.string.notification_car_on_site;
        public static final int yes = R.string.yes;
    }

    /**
     * Colour resource ids from R.color. These are ids, so they must be resolved through Resources
     * or ContextCompat before use; they are not colour values themselves.
     */
    public static class ColorIds {
        public static final int common_text_color = R.color.common_text_color;
        public static final int gray_color = R.color.gray_color;
        public static final int map_text_color = R.color.map_text_color;
        public static final int map_text_second_color = R.color.map_text_second_color;
        public static final int white = R.color.white;
    }

    /**
     * Drawable ids from R.drawable, usable with setImageResource, setBackgroundResource or
     * ContextCompat.getDrawable.
     */
    public static class DrawableIds {
        public static final int actionbar_background = R.drawable.actionbar_background;
        public static final int badge_fill = R.drawable.badge_fill;
        public static final int balloon_left = R.drawable.balloon_left;
        public static final int balloon_right = R.drawable.balloon_right;
        public static final int button_action = R.drawable.button_action;
        public static final int ic_add_black_36dp = R.drawable.ic_add_black_36dp;
        public static final int ic_clear_black_36dp = R.drawable.ic_clear_black_36dp;
        public static final int ic_clock_white_24dp = R.drawable.ic_clock_white_24dp;
        public static final int ic_comment_black_24dp = R.drawable.ic_comment_black_24dp;
        public static final int ic_exit_48dp = R.drawable.ic_exit_48dp;
        public static final int ic_feedback_black_48dp = R.drawable.ic_feedback_black_48dp;
        public static final int ic_flag_black_24dp = R.drawable.ic_flag_black_24dp;
        public static final int ic_gps_24dp = R.drawable.ic_gps_24dp;
        public static final int ic_home_24dp = R.drawable.ic_home_24dp;
        public static final int ic_info_outline_black_48dp = R.drawable.ic_info_outline_black_48dp;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_local_taxi_black_24dp = R.drawable.ic_local_taxi_black_24dp;
        public static final int ic_my_order_48dp = R.drawable.ic_my_order_48dp;
        public static final int ic_my_trips_48dp = R.drawable.ic_my_trips_48dp;
        public static final int ic_new_order_48dp = R.drawable.ic_new_order_48dp;
        public static final int ic_profile_48dp = R.drawable.ic_profile_48dp;
        public static final int ic_send_black_36dp = R.drawable.ic_send_black_36dp;
        public static final int ic_settings_48dp = R.drawable.ic_settings_48dp;
        public static final int map_home_blue_72dp = R.drawable.map_home_blue_72dp;
        public static final int notification_small = R.drawable.notification_small;
    }

    /**
     * Menu ids from R.menu, for MenuInflater.inflate.
     */
    public static class MenuIds {
        public static final int map = R.menu.map;
        public static final int support_tickets = R.menu.support_tickets;
    }

    /**
     * Bool ids from R.bool. The value is read with Resources.getBoolean and, unlike a Java
     * constant, can differ per resource qualifier such as screen size.
     */
    public static class BoolIds {
        public static final int has_nav_drawer = R.bool.has_nav_drawer;
    }

    /**
     * pref_headers names an R.xml resource. The int is only the id, and the XML content is read at
     * run time through Resources.
     */
    public static class XmlIds {
        public static final int pref_headers = R.xml.pref_headers;
    }

    /**
     * Dimension ids from R.dimen. Resources.getDimension or getDimensionPixelSize converts them to
     * pixels for the current screen density.
     */
    public static class DimenResources {
        public static final int abc_action_bar_default_height_material = R.dimen.abc_action_bar_default_height_material;
    }

    /**
     * RawResources and SoundIds both hold R.raw ids, which are opened with
     * Resources.openRawResource or handed to a media player. The two classes differ only in name;
     * their values are of the same kind.
     */
    public static class RawResources {
        public static final int bip_bip = R.raw.bip_bip;
    }

    public static class SoundIds {
        public static final int car_on_site = R.raw.car_on_site;
        public static final int decl_has_driver = R.raw.decl_has_driver;
    }

    /**
     * ColorResources and ThemeColorIds hold R.attr ids, not colour resource ids. They must be
     * resolved against a Theme, for example with Theme.resolveAttribute, before they yield a
     * colour. theme_color_400 appears in both classes with the same value.
     */
    public static class ColorResources {
        public static final int theme_color_400 = R.attr.theme_color_400;
        /**
         * theme_color_900 exists only here; ThemeColorIds carries theme_color_400 alone.
         */
        public static final int theme_color_900 = R.attr.theme_color_900;
    }

    public static class ThemeColorIds {
        public static final int theme_color_400 = R.attr.theme_color_400;
    }

    /**
     * Animation ids from R.anim, for AnimationUtils.loadAnimation. Unlike its sibling classes,
     * this one has a lowercase name and is referred to as AppResources.anim.
     */
    public static class anim {
        public static final int shake_error = R.anim.shake_error;
    }
}
