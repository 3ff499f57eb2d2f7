/*
 * Acts as the ResponseListener for network commands. onResponse routes each successful
 * CommandResponse by command name, updates config or the held state, and raises step numbers. It
 * then hands the response itself to every listener through onMessage. Exceptions during handling
 * are logged, not thrown. Failures show a toast and reach listeners through onEvent. The
 * in-progress Estimate is created lazily, rebuilt from an Order, and cleared once sendOrder
 * succeeds. Amounts arrive as whole kopecks and are formatted as ruble text.
 */
package com.braladex.taxiclient.model;

import android.text.TextUtils;

import com.braladex.taxiclient.network.AdditionalServicesResponse;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ErrorInfo;
import com.braladex.taxiclient.network.MessageResponse;
import com.braladex.taxiclient.network.PricesResponse;
import com.braladex.taxiclient.network.RegisterDeviceResponse;
import com.braladex.taxiclient.network.ResponseListener;
import com.braladex.taxiclient.network.SessionInitResponse;
import com.braladex.taxiclient.network.SyncResponse;
import com.braladex.taxiclient.utils.Notifications;
import com.braladex.taxiclient.utils.Serialization;
import com.braladex.util.AppLog;
import com.braladex.util.PluralUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Handles server responses and holds the orders, current order, tickets and additional services.
 * Changes reach listeners as numbered steps.
 */
public class OrderSession implements ResponseListener
{
    /**
     * Replaced wholesale by each update response, and its first element becomes currentOrder.
     */
    private ArrayList<Order> orders = new ArrayList<Order>();

    /**
     * addListener keeps each listener at most once, and notifications go out in registration
     * order.
     */
    private Vector<OrderListener> listeners = new Vector<OrderListener>();
    private Order currentOrder;
    /**
     * Makes step 2 fire only after the first successful update.
     */
    private boolean welcomeSent;
    private ArrayList<SupportTicket> tickets = new ArrayList<SupportTicket>();
    private ArrayList<AdditionalService> additionalServices = new ArrayList<AdditionalService>();

    public String fromCity = "1";

    public boolean autoSelect = false;

    private Estimate estimate;

    public String[] rubleForms = new String []{ "рубль", "рубля", "рублей"};
    public String rubleAbbrev = "руб.";
    public String rubleShort = "р.";
    public String[] kopeckForms = new String[] {"копейка", "копейки", "копеек"};
    public String kopeckAbbrev = "коп.";
    public String kopeckShort = "к.";

    /**
     * Example: 12345 gives "123", a space, rubleAbbrev, two spaces, "45", a space and
     * kopeckAbbrev, while 12300 has no kopeck part. Negative amounts carry the sign on both
     * numbers, since Java's / and % truncate toward zero.
     */
    public String formatRubles(long rublesAndCopecks)
    {
        String text = rublesAndCopecks / 100 + " " + rubleAbbrev;
        if (rublesAndCopecks % 100 != 0)
        {
            text += "  " + rublesAndCopecks % 100 + " " + kopeckAbbrev;
        }

        return text;
    }

    /**
     * A compact form with no space before the suffixes: 12345 gives "123" + rubleShort + " 45" +
     * kopeckShort.
     */
    public String formatPrice(long rublesAndCopecks)
    {
        String text = rublesAndCopecks / 100 + rubleShort;
        if (rublesAndCopecks % 100 != 0)
        {
            text += " " + rublesAndCopecks % 100 + kopeckShort;
        }

        return text;
    }

    /**
     * Word forms come from TaxiApp.orderSession, not from this instance. Ruble counts above
     * Integer.MAX_VALUE wrap in the int cast.
     */
    public String formatRublesFull(long rublesAndCopecks)
    {
        String text = rublesAndCopecks / 100 + " " + PluralUtils.pluralize((int)(rublesAndCopecks / 100), TaxiApp.orderSession.rubleForms);
        if (rublesAndCopecks % 100 != 0)
        {
            text += " " + rublesAndCopecks % 100 + " " + PluralUtils.pluralize((int)(rublesAndCopecks % 100), TaxiApp.orderSession.kopeckForms);
        }

        return text;
    }

    /**
     * Returns the live list. Each getAdditionalServices response replaces it, and resetCreatingOrder
     * empties it.
     */
    public ArrayList<AdditionalService> getAdditionalServices()
    {
        return additionalServices;
    }

    /**
     * Only the list is new; the SupportTicket objects are shared.
     */
    public ArrayList<SupportTicket> getTickets()
    {
        ArrayList<SupportTicket> outTickets = new ArrayList<SupportTicket>();
        outTickets.addAll(tickets);
        return outTickets;
    }

    /**
     * Linear search by ticketId that returns null when nothing matches.
     */
    public SupportTicket getTicket(int id)
    {
        for (int i = 0; i < tickets.size(); i++)
        {
            if (tickets.get(i).ticketId == id)
                return tickets.get(i);
        }
        return null;
    }

    /**
     * Sums countUnreadMessages over every held ticket; it is 0 with no tickets.
     */
    public int getUnreadSupportCount()
    {
        int total = 0;
        for (int i = 0; i < tickets.size(); i++)
        {
            total += tickets.get(i).countUnreadMessages();
        }
        return total;
    }

    /**
     * Uses dispatcherPhone from TaxiApp.orderSession's current order when it is set, otherwise
     * TaxiApp.orderSession.dispatcherPhone.
     */
    public String getDispatcherPhone()
    {
        Order order = TaxiApp.orderSession.getCurrentOrder();
        if (order != null && !TextUtils.isEmpty(order.dispatcherPhone))
        {
            return order.dispatcherPhone;
        }
        return TaxiApp.orderSession.dispatcherPhone;
    }

    public Order getCurrentOrder()
    {
        return currentOrder;
    }

    /**
     * True while updateOrders has a current order, which means the latest update carried at least
     * one order.
     */
    public boolean isFastPolling() { return currentOrder != null; }

    public boolean isLoggedIn()
    {
        return !TextUtils.isEmpty(TaxiApp.config.getUid());
    }

    /**
     * Created on demand, so this never returns null. Use hasCreatingOrder to test whether one exists.
     */
    public Estimate getEstimate()
    {
        // The assignments repeat Estimate's own field defaults, and fromAddress and tariffs stay
        // null.
        if (estimate == null)
        {
            estimate = new Estimate();
            estimate.selectedTariffs = "";
            estimate.requestedTime = 0;
            estimate.comment = "";
        }

        return estimate;
    }

    public void resetCreatingOrder()
    {
        estimate = null;
        // Clears the list in place, so a caller still holding the list from getAdditionalServices
        // sees it empty.
        additionalServices.clear();
    }

    public void createEstimate(Order order)
    {
        estimate = new Estimate(order);
    }

    public void setCreatingOrder(Estimate estimate)
    {
        this.estimate = estimate;
    }

    public boolean hasCreatingOrder()
    {
        return estimate != null;
    }

    @Override
    public void onResponse(final CommandResponse res)
    {
        try {
            handleResponse(res);
        }
        catch (Exception ex)
        {
            AppLog.logException(ex);
        }
    }

    private void handleResponse(CommandResponse res) throws IOException, ClassNotFoundException
    {
        // Error responses get no step and no onMessage here.
        if (!res.isError())
        {
            switch (res.getCommand())
            {
                case "registerDevice":
                    RegisterDeviceResponse rv = (RegisterDeviceResponse) res;
                    TaxiApp.config.setUid(rv.uid);
                    notifyStep(3);
                    break;

                case "smsForRegisterDevice":
                    TaxiApp.showToast("SMS с кодом отправлена");
                    break;

                case "getPrice":
                    PricesResponse prices = (PricesResponse)res;
                    // Identity check: prices tagged with an estimate other than the current one
                    // are dropped, so a late reply cannot overwrite a newer estimate.
                    if (prices.tag == estimate)
                    {
                        estimate.tariffs = prices.prices;
                        estimate.normalizeSelection();

                        notifyStep(6);
                    }
                    break;

                case "sendOrder":
                    // A sent order ends the estimate, and the next getEstimate call builds a blank
                    // one.
                    estimate = null;
                    notifyStep(7);
                    break;


                case "cancelOrder":
                    TaxiApp.showToast(((MessageResponse)res).value);
                    break;

                case "update":
                    SyncResponse sync = (SyncResponse)res;
                    // updateOrders raises its steps (8, 12, 9 or 10) before step 4. Step 2 follows
                    // only on the first update, once the orders are in place.
                    updateOrders(sync.orders);
                    notifyStep(4);
                    if (!welcomeSent) { welcomeSent = true; notifyStep(2); }

                    for (String x : sync.systemMessages)
                    {
                        TaxiApp.showToast(x);
                    }

                    // Step 11 fires only when the update carries tickets; an empty list leaves the
                    // stored tickets untouched.
                    if (sync.supportTickets.size() > 0)
                    {
                        mergeTickets(sync.supportTickets);
                        notifyStep(11);
                    }
                    break;

                case "sessionInit":
                    SessionInitResponse sessionInit = (SessionInitResponse)res;
                    // Kept for getDispatcherPhone, which uses it when the current order has no
                    // phone of its own.
                    dispatcherPhone = sessionInit.dispatcherPhone;

                    // Step 14 fires only when the tile source actually changes, and step 1 follows
                    // in either case.
                    if (!TextUtils.equals(TaxiApp.config.getMapTileSrc(), sessionInit.mapTileSource))
                    {
                        TaxiApp.config.setMapTileSrc(sessionInit.mapTileSource);
                        notifyStep(14);
                    }

                    notifyStep(1);
                    break;

                case "callToDriver":
                    TaxiApp.showToast(((MessageResponse)res).value);
                    break;

                case "getAdditionalServices":
                    AdditionalServicesResponse t = (AdditionalServicesResponse)res;
                    // Replaces the reference instead of filling the old list, so lists handed out
                    // earlier keep their old contents.
                    additionalServices = t.additionalServices;
                    notifyStep(13);
                    break;
            }

            // Sent after any step notifications, for every successful command, including commands
            // with no case above.
            notifyMessage(res);
        }
    }

    public String dispatcherPhone = "";

    @Override
    public void onFailure(ErrorInfo error)
    {
        TaxiApp.showToast(error.text);
        notifyEvent(error);
    }

    /**
     * Duplicates are detected with equals and ignored.
     */
    public void addListener(OrderListener l)
    {
        if (!listeners.contains(l)) listeners.addElement(l);
    }

    public void removeListener(OrderListener l)
    {
        listeners.removeElement(l);
    }

    /**
     * An incoming ticket replaces the one with the same ticketId and moves to the end. For example,
     * tickets [1,2] with incoming [1] become [2,1].
     */
    private void mergeTickets(ArrayList<SupportTicket> incoming) {
        // Incoming tickets are merged in their own order, so later incoming ones end up after
        // earlier ones.
        for (int i = 0; i < incoming.size(); i++)
        {
            for (int x = 0; x < tickets.size(); x++)
            {
                if (incoming.get(i).ticketId == tickets.get(x).ticketId)
                {
                    tickets.remove(x);
                    break;
                }
            }
            tickets.add(incoming.get(i));
        }
    }

    private void notifyStep(int step)
    {
        for (OrderListener l : listeners)
            l.onStep(step);
    }

    private void notifyMessage(CommandResponse res)
    {
        for (OrderListener l : listeners)
            l.onMessage(res);
    }

    private void notifyEvent(ErrorInfo error)
    {
        for (OrderListener l : listeners)
            l.onEvent(error);
    }

    private void updateOrders(ArrayList<Order> newOrders) throws IOException, ClassNotFoundException
    {
        orders = newOrders;

        Order old = currentOrder;
        // Cleared first so that an empty list leaves no current order.
        currentOrder = null;
        if (orders.size() > 0)
        {
            currentOrder = orders.get(0);
        }

        // Step 8 fires when the current order switches to another orderId, appears where there was
        // none, or disappears.
        if ((currentOrder != null && (old == null || currentOrder.orderId != old.orderId))
                || (old != null && currentOrder == null)) notifyStep(8);

        // Losing the current order clears all notifications; a newly appearing order clears
        // nothing.
        if (currentOrder == null && old != null)
        {
            Notifications.cancelAll();
        }
        else
        if (currentOrder != null && old != null)
        {
            // Notifications are also cleared when confirmCarOnSite goes from true to false.
            if (old.confirmCarOnSite && !currentOrder.confirmCarOnSite)
            {
                Notifications.cancelAll();
            }

            // Step 12 fires on any status change. Status 4 also plays a sound and shows a
            // notification, status 5 only plays a sound, and other statuses add nothing.
            if (currentOrder.status != old.status)
            {
                notifyStep(12);
                switch (currentOrder.status)
                {
                    case 4:
                        TaxiApp.playSound(AppResources.SoundIds.car_on_site);
                        Notifications.show(TaxiApp.getContext(),
                                TaxiApp.getContext().getString(AppResources.StringIds.notification_car_on_site));
                        break;
                    case 5:
                        TaxiApp.playSound(AppResources.SoundIds.decl_has_driver);
                        break;
                }
            }

            // Compares serialized forms, so any field change counts. When both orders have a
            // driver, a change confined to driver.position gives step 10 and any other change
            // gives step 9. Without a driver on either side, every change is step 9.
            if (!Serialization.equalsSerialized(old, currentOrder))
            {
                if (old.driver != null && currentOrder.driver != null)
                {
                    // Deep copies let position be nulled for the comparison without touching the
                    // stored orders.
                    Order old1 = Serialization.deepCopy(old);
                    Order old2 = Serialization.deepCopy(currentOrder);
                    old1.driver.position = null;
                    old2.driver.position = null;

                    if (!Serialization.equalsSerialized(old1, old2))
                    {
                        notifyStep(9);
                    }
                    else
                    {
                        notifyStep(10);
                    }
                }
                else
                {
                    notifyStep(9);
                }

                // Если информация по текущему заказу изменилась
            }
        }
    }

    /**
     * Persists the city id to config before updating the field.
     */
    public void setFromCity(String fromCity)
    {
        TaxiApp.config.setLastFromCity(fromCity);
        this.fromCity = fromCity;
    }
}
