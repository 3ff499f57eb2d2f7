/*
 * Drives the current-order screen through a whole order by moving the replacement dispatch
 * server's clock instead of waiting in real time. placeOrder registers, fills the session's
 * estimate directly and sends it from the order form. nextStatus and update then push the server
 * forward and block until the Recorder holds a fresh update reply. Sounds are observed through the
 * media player shadows collected in players, and menu actions are fired at the activity the way an
 * options-panel tap would be. Every test must call placeOrder first, because that sets server and
 * starts the app.
 */
package com.braladex.taxiclient;

import static com.braladex.taxiclient.AppHost.screen;
import static com.braladex.taxiclient.AppHost.texts;
import static com.braladex.taxiclient.AppHost.view;
import static com.braladex.taxiclient.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.braladex.taxiclient.adapter.NavigationAdapter;
import com.braladex.taxiclient.fragments.AboutFragment;
import com.braladex.taxiclient.fragments.CurrentOrderFragment;
import com.braladex.taxiclient.fragments.MapFragment;
import com.braladex.taxiclient.fragments.OrdersListFragment;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.HistoryResponse;
import com.braladex.taxiclient.utils.DateUtils;
import com.braladex.taxiclient.utils.Navigator;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** CurrentOrderFragment against the order life cycle of the replacement: 0, 3, 5, 4, 6, 1. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {

    /**
     * Ten minutes in milliseconds (10 × 60 000 = 600 000). placeOrder makes this the server's
     * tick, so advancing by TICK moves the order exactly one status on.
     */
    static final long TICK = 10 * 60000;

    /**
     * Set only by placeOrder, so a test that uses it before placing an order gets a null.
     */
    DispatchServer server;
    /**
     * Records the server's replies. steps and messages alias its lists, so clearing them here
     * clears what the Recorder holds.
     */
    final Recorder listener = new Recorder();
    final List<Integer> steps = listener.steps;
    final List<CommandResponse> messages = listener.messages;
    /**
     * Filled by the create listener in setUp with every player the app creates, oldest first;
     * lastSound reads the newest.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Gives every sound source a 200 ms duration and no preparation delay, because
        // Robolectric's media player shadow refuses data sources it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after failing tests too, so a test that stops halfway still shuts the
        // app down.
        AppHost.stop();
    }

    Order placeOrder() throws Exception {
        // A requested time of 0 asks for a car now rather than a pre-order.
        return placeOrder(0);
    }

    /** Registers, sends an order for the time (0: now) through the order form's button and waits for its screen. */
    Order placeOrder(long timestamp) throws Exception {
        server = AppHost.connect(listener);
        // Must be set before the order is sent, so that the whole life cycle runs on ten-minute
        // steps.
        server.tickMillis = TICK;
        AppHost.start();
        // Registering first makes the send button place the order. Unregistered, the same click
        // opens the registration screen, as OrderFlowTest shows.
        AppHost.register();
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        estimate.fromAddress = OrderFlowTest.address(OrderFlowTest.KINEL, "Мира", "10", "50.63100 53.22100");
        estimate.fromAddress.entrance = "1";
        // 14 400 000 ms is a four-hour offset. The pre-order test checks the requested time as
        // this city shows it.
        estimate.fromAddress.city.timeZoneOffset = 14400000;
        estimate.requestedTime = timestamp;
        estimate.setToAddress(OrderFlowTest.address(OrderFlowTest.KINEL, "Мира", "14", "50.63300 53.22200"), 0);
        estimate.selectedTariffs = "1";
        OrderFlowTest.openOrder();
        OrderFlowTest.click(R.id.nextTextView);
        // Both conditions are waited for because callers use the returned order as well as the
        // screen.
        waitFor(() -> screen() instanceof CurrentOrderFragment && TaxiApp.orderSession.getCurrentOrder() != null);
        return TaxiApp.orderSession.getCurrentOrder();
    }

    /** Moves the replacement's clock on by one status and fetches the order. */
    void nextStatus(int expected) {
        server.advance(TICK);
        // Advancing alone changes nothing on the client; the new status is seen only after an
        // update request is answered.
        update();
        // The null check comes first because a finished order leaves the session with no current
        // order.
        waitFor(() -> current() != null && current().status == expected);
    }

    void update() {
        // Counts the update replies already recorded, so the wait below ends only on a reply to
        // this request and not on an earlier one.
        int updates = listener.count("update");
        TaxiApp.server.requestUpdate();
        waitFor(() -> listener.count("update") > updates);
    }

    /** The sound that the app played last. */
    int lastSound() {
        // Throws if no player has been created yet, so call it only after the app has played a
        // sound.
        return players.get(players.size() - 1).getSourceResId();
    }

    static Order current() {
        return TaxiApp.orderSession.getCurrentOrder();
    }

    static MenuItem menuItem(int id) {
        // Looks the item up in the current activity's toolbar menu. Its enabled state shows what
        // the order screen allows for the current status.
        Toolbar toolbar = AppHost.controller.get().findViewById(AppResources.ViewIds.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    static void select(int id) {
        // Calls the activity's menu handler as an options-panel tap would, without touching the
        // toolbar view.
        AppHost.controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
    }

    @Test
    public void statusDriverAndDetailsFollowTheOrder() throws Exception {
        placeOrder();
        // At status 0 the screen shows the waiting-for-processing text.
        assertTrue(texts().contains("Ожидание обработки заказа"));
        ListView drawer = AppHost.controller.get().findViewById(AppResources.ViewIds.navigation_list);
        // The drawer's first row turns into the current-order entry; the wait gives the adapter
        // time to be rebuilt after the order appears.
        waitFor(() -> ((NavigationAdapter) drawer.getAdapter()).getNavigationItem(0).titleRes == AppResources.StringIds.nav_menu_current_order);
        nextStatus(3);
        assertTrue(texts().contains("Поиск автомобиля"));
        nextStatus(5);
        // The bars in the expected strings separate adjacent view texts, so this pins the status
        // and the ten-minute arrival as whole texts.
        assertTrue(texts().contains("|Такси в пути к вам|10 мин|"));
        assertTrue(texts().contains("Иван, А123ВС 163, белый"));

        // Eight more minutes (10 − 2) stay short of a full TICK since status 5, so the order keeps
        // status 5. About two of the ten minutes are left, which the screen shows as "less than 3
        // minutes".
        server.advance(TICK - 2 * 60000);
        update();
        assertTrue(texts().contains("|Такси в пути к вам|менее 3 мин|"));

        // The destination stays hidden until the detail layout is tapped, and a second tap hides
        // it again.
        assertFalse(texts().contains("Кинель, Мира, 14"));
        view(R.id.orderDetailLayout).performClick();
        assertTrue(texts().contains("Кинель, Мира, 14|"));
        assertTrue(texts().contains(current().getPriceText()));
        view(R.id.orderDetailLayout).performClick();
        assertFalse(texts().contains("Кинель, Мира, 14"));
    }

    @Test
    public void preOrderShowsItsCityTimeAndWaitsForIt() throws Exception {
        // Tomorrow at 10:35 makes this a pre-order, which stays at status 0 until its
        // autoRequestTime.
        Calendar time = DateUtils.calendarAfterDays(1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 35);
        Order order = placeOrder(time.getTimeInMillis());
        ActionBar bar = AppHost.controller.get().getSupportActionBar();
        assertEquals("Пред.заказ", bar.getTitle());
        // The subtitle must show the requested 10:35; if it differs, the failure message prints
        // the actual subtitle.
        assertTrue(bar.getSubtitle().toString(), bar.getSubtitle().toString().contains(" в 10:35"));

        // Stops one minute short of the order's autoRequestTime, where the status must still be 0.
        server.advance(order.autoRequestTime - System.currentTimeMillis() - 60000);
        update();
        assertEquals(0, current().status);
        // The remaining minute reaches autoRequestTime, after which one more tick must bring
        // status 3.
        server.advance(60000);
        nextStatus(3);

        // Five ticks are more than the four steps from 3 to 1 (5, 4, 6, 1), so the order finishes
        // and leaves the session.
        server.advance(5 * TICK);
        update();
        waitFor(() -> current() == null);
        Navigator.openMyOrders();
        waitFor(() -> screen() instanceof OrdersListFragment && ((ListView) view(R.id.ordersListView)).getAdapter() != null);
        ListView list = view(R.id.ordersListView);
        String row = AccountTest.rowTexts(list.getAdapter().getView(0, null, list));
        // The history row starts with the requested time followed by two spaces.
        assertTrue(row, row.startsWith("10:35  "));
    }

    @Test
    public void orderSessionSendsItsSteps() throws Exception {
        placeOrder();
        // Cleared before each phase, so only the steps recorded during the following advance are
        // checked.
        steps.clear();
        nextStatus(3);
        assertTrue(steps.containsAll(List.of(12, 9)));
        nextStatus(5);
        steps.clear();
        server.advance(1000);
        update();
        assertTrue(steps.contains(10));
        // A plain update at status 5 must not repeat step 9, which the first status change
        // produced.
        assertFalse(steps.contains(9));
        steps.clear();
        // Five ticks carry the order from status 5 past its final status.
        server.advance(5 * TICK);
        update();
        assertTrue(steps.contains(8));
    }

    @Test
    public void anotherScreenSwitchesToTheOrderOnAStatusChange() throws Exception {
        placeOrder();
        // Leaving for the about screen checks that a status change brings the order screen back by
        // itself.
        Navigator.openAbout();
        waitFor(() -> screen() instanceof AboutFragment);
        nextStatus(3);
        waitFor(() -> screen() instanceof CurrentOrderFragment);
    }

    @Test
    public void carOnSiteAlertsUntilConfirmed() throws Exception {
        Order order = placeOrder();
        nextStatus(3);
        nextStatus(5);
        // Each status change plays its own raw sound; lastSound reads the resource id of the
        // newest player.
        assertEquals(R.raw.decl_has_driver, lastSound());
        nextStatus(4);
        assertEquals(R.raw.car_on_site, lastSound());
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The car-arrived message is read from the notification's text extra.
        assertEquals("Машина подъехала", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // The order asks for confirmation of the car's arrival, and the confirm panel is shown
        // while it does.
        assertTrue(current().confirmCarOnSite);
        assertEquals(View.VISIBLE, view(R.id.confirmCarOnSiteLayout).getVisibility());

        // The reminder's first alert comes after 5 s.
        waitFor(() -> lastSound() == R.raw.bip_bip);

        view(R.id.confirmCarOnSiteButton).performClick();
        assertEquals(View.GONE, view(R.id.confirmCarOnSiteLayout).getVisibility());
        // Confirming cancels the notification as well as hiding the panel.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // The update reply must carry the cleared confirmCarOnSite flag.
        update();
        assertFalse(current().confirmCarOnSite);
        int alerts = players.size();
        // A 2.5 s pause with no new players shows that the reminder stopped after confirmation.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(alerts, players.size());
    }

    @Test
    public void cancelIsOfferedBeforeTheRideAndAsksFirst() throws Exception {
        placeOrder();
        // Cancel is available while the order is still waiting.
        assertTrue(menuItem(R.id.cancelOrder).isEnabled());
        select(R.id.cancelOrder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Отмена заказа", shadowOf(dialog).getTitle().toString());
        // The negative button keeps the order, so the status read after an update is still 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        update();
        assertEquals(0, current().status);

        select(R.id.cancelOrder);
        // Confirming cancels the order: the session drops it and the pickup map returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> current() == null && screen() instanceof MapFragment);
    }

    @Test
    public void cancelIsDisabledDuringTheRide() throws Exception {
        placeOrder();
        // Status 4 is the car on site. Cancel stays enabled through it and is turned off only at
        // 6.
        for (int status : new int[]{3, 5, 4})
            nextStatus(status);
        assertTrue(menuItem(R.id.cancelOrder).isEnabled());
        nextStatus(6);
        assertFalse(menuItem(R.id.cancelOrder).isEnabled());
    }

    static Intent call() {
        // Returns the first started intent with ACTION_CALL, or null when none was started.
        for (Intent intent : AppHost.started)
            if (Intent.ACTION_CALL.equals(intent.getAction()))
                return intent;
        return null;
    }

    @Test
    public void callingTheDispatcherAsksForThePermissionFirst() throws Exception {
        placeOrder();
        select(R.id.callToDisp);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without the permission, the first selection ends in a permission request with request
        // code 2 and no call intent.
        waitFor(() -> shadowOf(AppHost.controller.get()).getLastRequestedPermission() != null);
        assertEquals(2, shadowOf(AppHost.controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(null, call());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, selecting the item again is expected to start the call without
        // any dialog click.
        select(R.id.callToDisp);
        waitFor(() -> call() != null);
        // The call goes to the number that DispatchConnectionTest reads as the session's
        // dispatcher phone.
        assertEquals("tel:88462000000", call().getData().toString());
    }

    @Test
    public void callingTheDriverNeedsNightModeAndADriver() throws Exception {
        // Turned on before placing the order. The item then stays disabled until a driver is
        // assigned at status 5.
        TaxiApp.getSettings().callToDriverEnabled = true;
        placeOrder();
        assertFalse(menuItem(R.id.callToDriver).isEnabled());
        nextStatus(3);
        nextStatus(5);
        assertTrue(menuItem(R.id.callToDriver).isEnabled());
        select(R.id.callToDriver);
        // Success is seen only through the toast text.
        waitFor(() -> "Водитель получил ваш вызов".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void finishedOrderMovesToHistoryAndTheMainScreenReturns() throws Exception {
        Order order = placeOrder();
        // Five ticks are exactly the five steps after 0 (3, 5, 4, 6, 1), so the order ends at
        // status 1.
        server.advance(5 * TICK);
        update();
        waitFor(() -> current() == null && screen() instanceof MapFragment);
        TaxiApp.server.loadHistory();
        // History is loaded by a separate request, and one getHistory reply must be recorded
        // before messages is read.
        waitFor(() -> listener.count("getHistory") == 1);
        // Every recorded HistoryResponse must list the finished order first, with final status 1.
        for (CommandResponse r : messages)
            if (r instanceof HistoryResponse) {
                assertEquals(order.orderId, ((HistoryResponse) r).orders.get(0).orderId);
                assertEquals(1, ((HistoryResponse) r).orders.get(0).status);
            }
    }
}
