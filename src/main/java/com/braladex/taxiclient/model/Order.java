/*
 * Models one taxi order received from the server and turns its fields into display text. The
 * static parse methods build Orders from a DOM tree: parseOrders finds the orders element and
 * hands each order element to parseOrder. parseOrder reads the attributes, then fills services,
 * route and driver through three helpers. The text methods format prices through
 * TaxiApp.toInternalPrice and TaxiApp.orderSession, so both must be ready before those methods are
 * called. Order and its nested service class are Serializable.
 */
package com.braladex.taxiclient.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.braladex.util.PluralUtils;
import com.braladex.xml.XmlReader;
import com.braladex.taxiclient.location.GeoPoint;

public class Order implements Serializable {

    public int orderId;
    public int status;
    public long autoRequestTime;
    public long filingTime;
    /**
     * Whole minutes, rounded up, derived in parseOrder from the carOnSiteLeftTime milliseconds.
     */
    public int carOnSiteLeftMinutes;
    public String tariffId;
    public String tariffName;
    /**
     * Raw price string from the server: empty, a single amount, or a "min;max" range. Amounts are
     * converted with TaxiApp.toInternalPrice before they are shown.
     */
    public String price;
    /**
     * The value 2 adds a taximeter note to a single price in getPriceText.
     */
    public int tariffPriceType;
    public String comment;
    public boolean preorder;
    public boolean confirmCarOnSite;
    public String dispatcherPhone;

    /**
     * Holds the first route location; stops holds the remaining locations in document order.
     */
    public RoutePoint routeStart;
    public ArrayList<RoutePoint> stops = new ArrayList<>();
    public ArrayList<AdditionalService> additionalServices = new ArrayList<>();
    public Driver driver;

    /**
     * This is an inner (non-static) class, so each instance is created through an Order with
     * order.new AdditionalService() and keeps a reference to that Order.
     */
    public class AdditionalService implements Serializable {
        public int serviceId;
        public String serviceName;
        public int count;
    }

    @SuppressLint("DefaultLocale")
    public String getStatusText() {
        // Codes 0 to 6 map to fixed texts; any other code, such as 9, gets a generic message with
        // the number appended.
        String result = STATUS_TEXTS.get(status);
        if(result == null)
            result = String.format("Неизвестное состояние заказа: %d", status);
        return result;
    }

    private static final HashMap<Integer, String> STATUS_TEXTS = new HashMap<>();
    static {
        STATUS_TEXTS.put(0, "Ожидание обработки заказа");
        STATUS_TEXTS.put(1, "Выполнен");
        STATUS_TEXTS.put(2, "Отменён");
        STATUS_TEXTS.put(3, "Поиск автомобиля");
        STATUS_TEXTS.put(4, "Такси подъехало");
        STATUS_TEXTS.put(5, "Такси в пути к вам");
        STATUS_TEXTS.put(6, "В пути");
    }

    public String getPriceText() {
        String result;
        if(TextUtils.isEmpty(price)) {
            result = "Стоимость уточняется";
        }
        else {
            // The -1 limit keeps trailing empty fields, so "300;" splits into ["300", ""]. It is
            // then shown as a lower bound only, not taken as a single price.
            String[] parts = price.split(";", -1);
            if(parts.length == 1) {
                // An empty or "0" amount is shown as 0. For example, price "150" with priceInCents
                // set becomes 15000 internal units before formatting.
                String price1 = (TextUtils.equals(parts[0], "0") || TextUtils.isEmpty(parts[0])) ? "0" : parts[0];
                result = TaxiApp.orderSession.formatRublesFull(TaxiApp.toInternalPrice(Long.parseLong(price1)));
                if(tariffPriceType == 2)
                    result += " (по таксометру)";
            }
            else {
                // A price range "min;max"
                result = "";
                // Each bound is added only when it is neither empty nor "0". "0;500" yields only
                // the upper-bound part, and "0;0" falls back to the unknown-price text below.
                if(!TextUtils.equals(parts[0], "0") && !TextUtils.isEmpty(parts[0]))
                    result = "от " + TaxiApp.orderSession.formatRubles(TaxiApp.toInternalPrice(Long.parseLong(parts[0])));

                if(!TextUtils.equals(parts[1], "0") && !TextUtils.isEmpty(parts[1]))
                    result = result + " до " + TaxiApp.orderSession.formatRubles(TaxiApp.toInternalPrice(Long.parseLong(parts[1])));

                if(TextUtils.equals(result, ""))
                    result = "Стоимость уточняется";
            }
        }
        return result;
    }

    public long getPriceValue() {
        long result = 0;
        try {
            // Parses the whole price string, so a range such as "100;200", an empty string or null
            // throws NumberFormatException and the method returns 0.
            result = TaxiApp.toInternalPrice(Long.parseLong(this.price));
        }
        catch (NumberFormatException ignored) {}
        return result;
    }

    public GeoPoint getStartPoint() {
        return routeStart == null ? new GeoPoint() : routeStart.getPoint();
    }

    public GeoPoint getStopPoint(int index) {
        // An index past the last stop yields an empty GeoPoint instead of throwing.
        if (index >= stops.size()) return new GeoPoint();
        RoutePoint addr = stops.get(index);
        return addr == null ? new GeoPoint() : addr.getPoint();

    }

    public String getAdditionalServicesText() {
        ArrayList<String> list = new ArrayList<>();
        for(AdditionalService service: additionalServices)
            list.add(service.serviceName);
        // Service names are joined with ", " and then combined with the order comment through
        // PluralUtils.joinNonEmpty.
        String services = TextUtils.join(", ", list);
        return PluralUtils.joinNonEmpty(services, this.comment, ", ");
    }

    public static ArrayList<Order> parseOrders(Element root) throws Exception {
        ArrayList<Order> orders = new ArrayList<>();
        Element ordersElement = XmlReader.findElement(root, "orders");
        if(ordersElement != null) {
            // getElementsByTagName matches order elements at any depth under orders, in document
            // order.
            NodeList orderList = ordersElement.getElementsByTagName("order");
            for(int i = 0; i < orderList.getLength(); i++) {
                Element orderElement = (Element)orderList.item(i);
                Order order = parseOrder(orderElement);
                orders.add(order);
            }
        }
        return orders;
    }


    public static Order parseOrder(Element orderElement) throws Exception {
        Order order = new Order();
        order.orderId = XmlReader.getIntAttribute(orderElement, "id");
        order.status = XmlReader.getIntAttribute(orderElement, "status");
        order.autoRequestTime = XmlReader.getLongAttribute(orderElement, "reqAutoTime");
        order.filingTime = XmlReader.getLongAttribute(orderElement, "filingTime");
        long carOnSiteLeftMlis = XmlReader.getLongAttributeOrDefault(orderElement, "carOnSiteLeftTime", 0);
        // Converts milliseconds to minutes, rounded up. 61000 ms gives 1.017 and then 2; 0 or a
        // missing attribute gives 0.
        order.carOnSiteLeftMinutes = (int)Math.ceil(carOnSiteLeftMlis / 60. / 1000);
        order.tariffId = XmlReader.getStringAttributeOrDefault(orderElement, "tariffId", "");
        order.tariffName = XmlReader.getStringAttributeOrDefault(orderElement, "tariffName", "");
        // price, comment and preorder are read through getRequiredAttribute, while the other
        // attributes fall back to defaults when absent.
        order.price = XmlReader.getRequiredAttribute(orderElement, "price");
        order.tariffPriceType = XmlReader.getIntAttributeOrDefault(orderElement, "tariffPriceType", 0);
        order.comment = XmlReader.getRequiredAttribute(orderElement, "comment");
        // Only the exact string "true" sets preorder.
        order.preorder = TextUtils.equals(XmlReader.getRequiredAttribute(orderElement, "preorder"), "true");
        order.confirmCarOnSite = XmlReader.getBooleanAttribute(orderElement, "confirmCarOnSiteMessage", false);
        order.dispatcherPhone = XmlReader.getStringAttributeOrDefault(orderElement, "dispPhone", "");

        parseAdditionalServices(orderElement, order);
        parseRoute(orderElement, order);
        parseDriver(orderElement, order);
        return order;
    }

    static void parseAdditionalServices(Element orderElement, Order order) throws Exception {
        // Cleared first, so a repeated call on the same Order replaces the list rather than
        // extending it.
        order.additionalServices.clear();
        Element asElement = XmlReader.findElement(orderElement, "additionalServices");
        if(asElement != null) {
            NodeList orderList = asElement.getElementsByTagName("additionalService");
            for(int i = 0; i < orderList.getLength(); i++) {
                AdditionalService service = order.new AdditionalService();
                Element serviceElement = (Element)orderList.item(i);
                service.serviceId = XmlReader.getIntAttribute(serviceElement, "id");
                service.count = XmlReader.getIntAttribute(serviceElement, "count");
                service.serviceName = XmlReader.getRequiredAttribute(serviceElement, "name");
                order.additionalServices.add(service);
            }
        }
    }

    static void parseRoute(Element orderElement, Order order) throws Exception {
        // Unlike services and driver, the route element is looked up with requiredElement.
        Element routeElement = XmlReader.requiredElement(orderElement, "route");
        NodeList locationList = routeElement.getElementsByTagName("location");
        // The first location is the start of the route, the rest are stops
        for(int i = 0; i < locationList.getLength(); i++) {
            Element locationElement = (Element)locationList.item(i);
            RoutePoint address = RoutePoint.fromXml(locationElement);
            // routeStart is null only for the first location of a new Order, so that location
            // becomes the start.
            if(order.routeStart == null)
                order.routeStart = address;
            else
                order.stops.add(address);
        }
    }

    /**
     * The driver's position stays unset when the attribute is missing or empty.
     */
    static void parseDriver(Element orderElement, Order order) throws Exception {
        // Without a driver element, order.driver keeps its previous value, which is null for a new
        // Order.
        Element drElement = XmlReader.findElement(orderElement, "driver");
        if(drElement != null) {
            Driver driver = new Driver();
            driver.name = XmlReader.getRequiredAttribute(drElement, "name");
            driver.licencePlate = XmlReader.getRequiredAttribute(drElement, "licencePlate");
            driver.color = XmlReader.getRequiredAttribute(drElement, "color");
            driver.model = XmlReader.getRequiredAttribute(drElement, "model");
            String pointStr = XmlReader.getStringAttributeOrDefault(drElement, "position", "");
            if (!TextUtils.isEmpty(pointStr)) {
                driver.position = GeoPoint.parse(pointStr);
            }
            order.driver = driver;
        }
    }

}
