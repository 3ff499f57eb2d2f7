/*
 * Reads the orders of a getHistory result into a list.
 */
package com.braladex.taxiclient.network;

import java.util.ArrayList;

import com.braladex.taxiclient.model.Order;
import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
Результат команды getHistory
 */
public class HistoryResponse extends CommandResponse {
    public ArrayList<Order> orders = new ArrayList<Order>();

    @Override
    void parseBody(Element body) throws Exception {
        Element historyEl = XmlReader.findElement(body, "orders");
        if (historyEl != null) {
            // The orders element only gates parsing: Order.parseOrders receives the whole body,
            // and the list it returns replaces the initial one.
            orders = Order.parseOrders(body);
        }
    }
}
