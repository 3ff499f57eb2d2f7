/*
 * Robolectric tests for a registered passenger's account screens: order history, order detail and
 * repeat, profile and support tickets. Tests that need the server call registered() first, which
 * connects to a local DispatchServer, starts MainActivity and logs in; tearDown resets everything
 * through AppHost.stop(). finishedOrder drives one order from sending to completion by advancing
 * the server clock. openHistory, pollUntil and ticket() wait on or read the shared
 * TaxiApp.orderSession, which the app fills from server replies. Every wait goes through
 * AppHost.waitFor, which pumps the main looper and hands intents the activity starts back to it.
 */
package com.braladex.taxiclient;

import static com.braladex.taxiclient.AppHost.screen;
import static com.braladex.taxiclient.AppHost.texts;
import static com.braladex.taxiclient.AppHost.view;
import static com.braladex.taxiclient.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.adapter.NavigationAdapter;
import com.braladex.taxiclient.adapter.OrdersAdapter;
import com.braladex.taxiclient.fragments.CurrentOrderFragment;
import com.braladex.taxiclient.fragments.OrderDetailFragment;
import com.braladex.taxiclient.fragments.OrderFragment;
import com.braladex.taxiclient.fragments.OrdersListFragment;
import com.braladex.taxiclient.fragments.ProfileFragment;
import com.braladex.taxiclient.fragments.SupportTicketFragment;
import com.braladex.taxiclient.fragments.SupportTicketsFragment;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.SupportTicket;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Order history, order detail and repeat, profile and support tickets. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set only by registered(); finishedOrder and the ticket test use it to advance the server
     * clock and to post a reply, so it stays null in tests that never call registered().
     */
    DispatchServer server;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so a running server, the activity and the
        // session never carry over into the next test.
        AppHost.stop();
    }

    /**
     * The order is required: connect() resets app state and waits for a session id, and AppHost
     * says to call it before start(); register() then logs in through the app's own calls.
     */
    void registered() throws Exception {
        server = AppHost.connect();
        AppHost.start();
        AppHost.register();
    }

    /** Sends an order from Мира 10 to the given house and lets the replacement finish it. */
    void finishedOrder(String stop, String position) {
        // The estimate in the session is filled directly instead of through the screens. The
        // pickup's entrance "3" and the comment are the values the repeat test later reads back.
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        estimate.fromAddress = OrderFlowTest.address(OrderFlowTest.KINEL, "Мира", "10", "50.63100 53.22100");
        estimate.fromAddress.entrance = "3";
        // Index 0 makes this house the first destination, which the history row shows as its
        // to-address and which repeat copies back into toAddresses.get(0).
        estimate.setToAddress(OrderFlowTest.address(OrderFlowTest.KINEL, "Мира", stop, position), 0);
        estimate.comment = "Без сдачи";
        // The detail test expects tariff Эконом for an order sent with this selection.
        estimate.selectedTariffs = "1";
        TaxiApp.server.sendOrder(estimate);
        // The update pulls the newly created current order into the session, which the following
        // wait depends on.
        TaxiApp.server.requestUpdate();
        waitFor(() -> TaxiApp.orderSession.getCurrentOrder() != null);
        // Advances the server clock by six ticks, which the test counts on to carry the order
        // through to completion; the next update then clears the current order.
        server.advance(6 * server.tickMillis);
        TaxiApp.server.requestUpdate();
        // Returning only once no order is current means a second call starts cleanly, and the
        // history already holds this order as finished.
        waitFor(() -> TaxiApp.orderSession.getCurrentOrder() == null);
    }

    void openHistory() {
        Navigator.openMyOrders();
        // Checking the adapter as well matters: the fragment can be on screen before its list is
        // filled, and the calls to getAdapter().getCount() that follow would fail on null.
        waitFor(() -> screen() instanceof OrdersListFragment && ((ListView) view(R.id.ordersListView)).getAdapter() != null);
    }

    @Test
    public void historyListsNewestFirstAndOpensTheDetail() throws Exception {
        registered();
        // Two orders are finished, to house 14 and then to house 1; with newest first, row 0 must
        // show house 1 and row 1 house 14.
        finishedOrder("14", "50.63300 53.22200");
        finishedOrder("1", "50.62800 53.22400");
        openHistory();
        ListView list = view(R.id.ordersListView);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built by calling getView with no view to reuse, so they are read without any
        // layout pass of the list.
        String first = rowTexts(list.getAdapter().getView(0, null, list));
        // The row's time text is hours:minutes, two spaces, a two-digit day, a month word and a
        // four-digit year; rowTexts then appends the pickup and destination, each closed by '|'.
        assertTrue(first, first.matches("\\d\\d:\\d\\d  \\d\\d .+ \\d{4} \\|Кинель, Мира, 10\\|Кинель, Мира, 1\\|"));
        assertTrue(rowTexts(list.getAdapter().getView(1, null, list)).endsWith("|Кинель, Мира, 14|"));

        list.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof OrderDetailFragment);
        String detail = texts();
        // texts() joins all visible text views of the detail screen with '|', so this checks
        // pickup, destination and comment appear next to each other in that order.
        assertTrue(detail, detail.contains("Кинель, Мира, 10|Кинель, Мира, 1|Без сдачи|"));
        assertTrue(detail, detail.contains("|Тариф|Эконом|Время|"));
        // The fare is matched only as digits before "р." and digits before "к.", since the amount
        // comes from the server's calculation.
        assertTrue(detail, detail.matches(".*\\|Время\\|Ближайшее\\|\\d+р\\. \\d+к\\.\\|.*"));
    }

    @Test
    public void anOrderWithoutARouteShowsInTheHistoryAndInItsDetail() {
        // Needs no server: an Order built in memory with only a tariff name checks that missing
        // addresses and time break neither the history row nor the detail.
        MainActivity activity = AppHost.start().get();
        Order order = new Order();
        order.tariffName = "Эконом";
        // The adapter gets a mutable list holding the one order, and the row is built with no view
        // to reuse and no parent.
        View row = new OrdersAdapter(activity, new ArrayList<>(Collections.singletonList(order))).getView(0, null, null);
        // With no time and no addresses all three texts are empty, so rowTexts yields only the
        // three separators.
        assertTrue(rowTexts(row).endsWith("|||"));

        Navigator.openMyOrderDetail(order);
        waitFor(() -> screen() instanceof OrderDetailFragment);
        assertTrue(texts(), texts().contains("|Тариф|Эконом|Время|Ближайшее|"));
    }

    /**
     * Reads the time, from and to text views in that order and closes each with '|', giving
     * "time|from|to|"; both history tests compare against that shape.
     */
    static String rowTexts(View row) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.timeTextView, R.id.addressFromTextView, R.id.addressToTextView})
            out.append(((TextView) row.findViewById(id)).getText()).append('|');
        return out.toString();
    }

    @Test
    public void repeatPutsTheOrderIntoANewEstimateUnlessOneIsCurrent() throws Exception {
        registered();
        finishedOrder("14", "50.63300 53.22200");
        openHistory();
        ((ListView) view(R.id.ordersListView)).performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof OrderDetailFragment);
        // Clearing the estimate under construction means the entrance, house and comment asserted
        // below can come only from the repeated order.
        TaxiApp.orderSession.resetCreatingOrder();
        view(R.id.repeatTextView).performClick();
        waitFor(() -> screen() instanceof OrderFragment);
        Estimate estimate = TaxiApp.orderSession.getEstimate();
        assertEquals("3", estimate.fromAddress.entrance);
        assertEquals("14", estimate.toAddresses.get(0).house);
        assertEquals("Без сдачи", estimate.comment);

        // Finishing one more order and then sending the repeated estimate leaves an order current
        // on the server, for the refusal case that follows.
        finishedOrder("1", "50.62800 53.22400");
        TaxiApp.server.sendOrder(estimate);
        TaxiApp.server.requestUpdate();
        // The new current order opens its own screen when it arrives.
        waitFor(() -> screen() instanceof CurrentOrderFragment && TaxiApp.orderSession.getCurrentOrder() != null);
        // Row 0 is the newest finished order; its repeat must now be refused because an order is
        // current.
        openHistory();
        ((ListView) view(R.id.ordersListView)).performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof OrderDetailFragment);
        view(R.id.repeatTextView).performClick();
        // The refusal is an alert dialog; the next line checks that no navigation happened and the
        // detail stays shown.
        assertEquals("У вас уже есть текущий заказ.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen() instanceof OrderDetailFragment);
    }

    @Test
    public void profileShowsThePhoneAndTheName() throws Exception {
        registered();
        Navigator.openProfile();
        // The phone that register() used and the account's name appear next to each other, in that
        // order.
        waitFor(() -> screen() instanceof ProfileFragment && texts().contains("89270000000|Пассажир|"));
    }

    SupportTicket ticket() {
        // Returns null while the session holds no tickets, so waits can poll it before the first
        // message creates one; otherwise the first ticket.
        return TaxiApp.orderSession.getTickets().isEmpty() ? null : TaxiApp.orderSession.getTickets().get(0);
    }

    /** Asks for updates until the condition holds. */
    static void pollUntil(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            TaxiApp.server.requestUpdate();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void supportTicketThreadRepliesAndUnreadCounters() throws Exception {
        // Set before registered() so the app starts with the ticket feature turned on.
        TaxiApp.getSettings().supportTicketsEnabled = true;
        registered();
        Navigator.openSupportTickets();
        waitFor(() -> screen() instanceof SupportTicketsFragment);
        Toolbar toolbar = AppHost.controller.get().findViewById(AppResources.ViewIds.toolbar);
        // The add-ticket item lives in the toolbar menu, so it is selected through the activity's
        // menu handler, as a tap on it would be.
        AppHost.controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.addSupportTicket));
        waitFor(() -> screen() instanceof SupportTicketFragment);

        EditText input = view(R.id.messageEditText);
        input.setText("Забыл зонт в машине");
        view(R.id.iconSendMessage).performClick();
        // The first send creates the ticket and the second goes into the same ticket, which is why
        // the thread then holds two messages.
        waitFor(() -> ticket() != null);
        input.setText("Синий");
        view(R.id.iconSendMessage).performClick();
        waitFor(() -> ticket().messages.size() == 2);
        ListView thread = view(R.id.messagesListView);
        assertEquals(2, thread.getAdapter().getCount());

        Navigator.openSupportTickets();
        waitFor(() -> screen() instanceof SupportTicketsFragment);
        // A server-side reply makes three messages with one unread; the row counter, the message
        // count text and the drawer counter below must all show this.
        server.reply(ticket().ticketId, "Зонт у водителя");
        pollUntil(() -> TaxiApp.orderSession.getUnreadSupportCount() == 1);
        // The tickets list uses the same view id as the orders list.
        ListView list = view(R.id.ordersListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.counter)).getText().toString());
        assertEquals("Сообщений: 3", ((TextView) row.findViewById(R.id.messageCountTextView)).getText().toString());
        ListView drawer = AppHost.controller.get().findViewById(AppResources.ViewIds.navigation_list);
        NavigationAdapter menu = (NavigationAdapter) drawer.getAdapter();
        // Drawer row 3 is the support tickets item, as the title check on the next line confirms,
        // and its counter follows the unread count.
        assertEquals(1, menu.getNavigationItem(3).counter);
        assertEquals(AppResources.StringIds.nav_menu_support_tickets, menu.getNavigationItem(3).titleRes);

        // Opening the ticket shows all three messages and marks the reply read, so polling brings
        // the unread count back to 0.
        list.performItemClick(null, 0, 0);
        waitFor(() -> screen() instanceof SupportTicketFragment && ((ListView) view(R.id.messagesListView)).getAdapter().getCount() == 3);
        pollUntil(() -> TaxiApp.orderSession.getUnreadSupportCount() == 0);
    }

    @Test
    public void blankOrOverlongMessagesAreNotSent() throws Exception {
        registered();
        // Opens ticket 0 without creating one; since neither message below is sent, the session
        // still has no ticket at the end.
        Navigator.openSupportTicket(0);
        waitFor(() -> screen() instanceof SupportTicketFragment);
        EditText input = view(R.id.messageEditText);
        // A blank message is dropped silently, so the toast count must not change.
        int toasts = ShadowToast.shownToastCount();
        input.setText("   ");
        view(R.id.iconSendMessage).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // 1025 characters, one over the 1024 limit the toast names; the text stays in the input so
        // it can be shortened.
        input.setText(new String(new char[1025]).replace('\0', 'а'));
        view(R.id.iconSendMessage).performClick();
        assertEquals("Сообщение не должно превышать 1024 знака", ShadowToast.getTextOfLatestToast());
        assertEquals(1025, input.getText().length());
        // An update plus one looper pass give any message that went out the chance to appear as a
        // ticket; assertNull shows neither did.
        TaxiApp.server.requestUpdate();
        waitFor(() -> true);
        assertNull(ticket());
    }
}
