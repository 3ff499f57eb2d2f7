package com.braladex.taxiclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.activities.SettingsActivity;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.util.AppLog;

/**
 * Вспомогательный класс для навигации по экранам.
 * Дополнительно скрывает клавиатуру перед переходом на другой экран.
 */
public class Navigator {
    //Список экранов для открытия
    public enum Screen {
        /**
         * Screens travel as a Serializable intent extra, and enums serialize by constant name. The
         * sending and receiving sides must therefore use the same constant names.
         */
        User,
        FromAddressMap,
        FromAddress,
        Comment,
        Entrance,
        ToAddress,
        ToAddressMap,
        Order,
        ChoiceTariff,
        ChoiceReqTime,
        Register,
        MyRoutes,
        MyOrders,
        MyOrdersDetail,
        Profile,
        SupportTickets,
        SupportTicket,
        CurrentOrder,
        Settings,
        About,
        StartMap;
    }

    /** Открыть главный экран в зависимости от режима (адреса или карта) */
    public static void navigateToMain(boolean createNew) {
        // mapMode selects the map start screen. Otherwise the address list opens with a cleared
        // stack and createNew is ignored.
        if (TaxiApp.getSettings().mapMode)
            openFromAddressMap(createNew);
        else
            openFromAddress(null, true);
    }

    /** Открыть экран текущего заказа */
    public static void openCurrentOrder() {
        Bundle args = new Bundle();
        // The startScreenSafely variants hide the keyboard first and launch only from its
        // callback.
        startScreenSafely(MainActivity.class, Screen.CurrentOrder, args, true);
    }

    /** Открыть экран ввода адреса подачи на карте */
    public static void openFromAddressMap(boolean createNew) {
        Bundle args = new Bundle();
        startScreenSafely(MainActivity.class, Screen.FromAddressMap, args, createNew);
    }

    /** Открыть экран ввода адреса подачи в виде списка */
    public static void openFromAddress(GeoPoint customPosition, boolean createNew) {
        Bundle args = new Bundle();
        if (customPosition != null)
            args.putSerializable("custom_position", customPosition);
        startScreen(MainActivity.class, Screen.FromAddress, args, createNew);
    }

    /** Открыть экран комментариев к адресу подачи */
    public static void openComment() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.Comment, args, false);
    }

    /** Открыть экран номера подъезда */
    public static void openEntrance() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.Entrance, args, false);
    }

    /** Открыть экран ввода адреса назначения */
    public static void openToAddress(int position) {
        Bundle args = new Bundle();
        args.putInt("address_num", position);
        startScreen(MainActivity.class, Screen.ToAddress, args, false);
    }

    /** Открыть экран ввода адреса назначения на карте */
    public static void openToAddressMap(int position) {
        Bundle args = new Bundle();
        args.putInt("address_num", position);
        startScreenSafely(MainActivity.class, Screen.ToAddressMap, args, false);
    }

    /** Открыть экран заказа */
    public static void openOrder(boolean createNew) {
        Bundle args = new Bundle();
        startScreenSafely(MainActivity.class, Screen.Order, args, createNew);
    }

    /** Открыть экран тарифов */
    public static void openChoiceTariff() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.ChoiceTariff, args, false);
    }

    /** Открыть экран выбора времени подачи */
    public static void openChoiceReqTime() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.ChoiceReqTime, args, false);
    }

    /** Открыть экран регистрации */
    public static void openRegister(boolean createNew) {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.Register, args, createNew);
    }

    /** Открыть экран с историей мест подачи */
    public static void openMyRoutes() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.MyRoutes, args, true);
    }

    /** Открыть экран с историей заказов */
    public static void openMyOrders() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.MyOrders, args, true);
    }

    /** Открыть экран с деталями заказа */
    public static void openMyOrderDetail(Order order) {
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        startScreen(MainActivity.class, Screen.MyOrdersDetail, args, false);
    }

    /** Открыть экран Профиль  */
    public static void openProfile() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.Profile, args, true);
    }

    /** Открыть экран О приложении  */
    public static void openAbout() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.About, args, true);
    }

    /** Открыть экран настроек  */
    public static void openSettings() {
        Bundle args = new Bundle();
        startActivityWithParams(SettingsActivity.class, args);
    }

    /** Открыть экран сообщения в тех поддержку */
    public static void openSupportTicket(int ticketId) {
        Bundle args = new Bundle();
        // Stored as a boxed Integer through putSerializable.
        args.putSerializable("ticketId", ticketId);
        startScreen(MainActivity.class, Screen.SupportTicket, args, false);
    }

    /** Открыть экран истории тех поддержки */
    public static void openSupportTickets() {
        Bundle args = new Bundle();
        startScreen(MainActivity.class, Screen.SupportTickets, args, true);
    }

    public static void hideKeyboard() {
        hideKeyboardThen(null);
    }

    /** Скрыть клавиатуру и затем выполнить runnable */
    public static void hideKeyboardThen(Runnable runnable) {
        // The runnable runs either from CallbackReceiver when the IME reports back, or right away
        // when nothing has focus or hiding returns false.
        View view = TaxiApp.getCurrentActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) TaxiApp.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A ResultReceiver is created only when there is something to run.
            if (!inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, runnable == null ? null : new CallbackReceiver(runnable))) {
                if (runnable != null)
                    runnable.run();
            }
        } else {
            if (runnable != null)
                runnable.run();
        }
    }

    /**
     * With clearStack the caller's Bundle is changed to carry "clear_stack". The screen goes under
     * "action" and its arguments under "params".
     */
    private static void startScreen(Class<? extends Activity> activityType, Screen exitStart, Bundle args, boolean clearStack) {
        Activity context = TaxiApp.getCurrentActivity();
        Intent intent = new Intent(context, activityType);
        if (clearStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            args.putBoolean("clear_stack", true);
        } else
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", exitStart);
        intent.putExtra("params", args);
        // addFlags comes after setFlags, because setFlags replaces every flag set before it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Sends no screen extra and no stack flags; used for a separate activity.
     */
    private static void startActivityWithParams(Class<? extends Activity> activityType, Bundle args) {
        Activity context = TaxiApp.getCurrentActivity();
        Intent intent = new Intent(context, activityType);
        intent.putExtra("params", args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Exceptions from the delayed launch are only logged, because the callback runs outside any
     * try block of the caller.
     */
    private static void startScreenSafely(final Class<? extends Activity> activityType, final Screen screen, final Bundle b, final boolean clearStack) {
        //Закрываем клавиатуру и затем в коллбэке запускаем экран
        hideKeyboardThen(new Runnable() {
            @Override
            public void run() {
                try {
                    startScreen(activityType, screen, b, clearStack);
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
            }
        });
    }

}
