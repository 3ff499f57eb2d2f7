/*
 * Reads the body of a sync reply into three lists: orders, system message texts, and support
 * tickets with their messages. parseBody fills them in that order. When the systemMessages or
 * supportTickets section is absent, its list stays empty.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.SupportTicket;
import com.braladex.taxiclient.model.SupportMessage;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SyncResponse extends CommandResponse {
    /**
     * parseBody replaces this list with the result of Order.parseOrders instead of appending to
     * it.
     */
    public ArrayList<Order> orders = new ArrayList<Order>();
    public ArrayList<String> systemMessages = new ArrayList<String>();
    public ArrayList<SupportTicket> supportTickets = new ArrayList<SupportTicket>();

	@Override
	void parseBody(Element body) throws Exception {
        orders = Order.parseOrders(body);
        parseSystemMessages(body);
        parseSupportTickets(body);
	}

    private void parseSystemMessages(Element body) throws Exception {
        Element messages = XmlReader.findElement(body, "systemMessages");
        if (messages != null) {
            // getElementsByTagName matches message elements at any depth under systemMessages, in
            // document order, and only each element's text attribute is kept.
            NodeList nodes = messages.getElementsByTagName("message");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element)nodes.item(i);
                systemMessages.add(XmlReader.getRequiredAttribute(element, "text"));
            }
        }
    }

    private void parseSupportTickets(Element body) throws Exception {
        Element tickets = XmlReader.findElement(body, "supportTickets");
        if (tickets != null) {
            // Each ticket becomes a SupportTicket, and its message elements become SupportMessages in document
            // order.
            NodeList nodes = tickets.getElementsByTagName("ticket");
            // If an attribute read throws, the exception leaves parseBody, and the tickets already
            // added stay in the list.
            for (int i = 0; i < nodes.getLength(); i++) {
                SupportTicket supportTicket = new SupportTicket();
                Element ticket = (Element)nodes.item(i);
                supportTicket.ticketId = XmlReader.getIntAttribute(ticket, "ticketId");
                supportTicket.state = XmlReader.getIntAttribute(ticket, "state");
                supportTicket.createTime = XmlReader.getLongAttribute(ticket, "createTime");
                supportTicket.updateTime = XmlReader.getLongAttribute(ticket, "updateTime");
                // The search runs only inside this ticket, so one ticket's messages are not
                // attached to another.
                NodeList messages = ticket.getElementsByTagName("message");
                for (int j = 0; j < messages.getLength(); j++) {
                    SupportMessage supportMessage = new SupportMessage();
                    Element message = (Element) messages.item(j);
                    supportMessage.messageId = XmlReader.getIntAttribute(message, "messageId");
                    supportMessage.createTime = XmlReader.getLongAttribute(message, "createTime");
                    supportMessage.messageType = XmlReader.getIntAttribute(message, "messageType");
                    supportMessage.read = XmlReader.getRequiredBooleanAttribute(message, "readStatus");
                    supportMessage.text = XmlReader.getRequiredAttribute(message, "message");
                    supportTicket.messages.add(supportMessage);
                }
                // A ticket is added only after all its messages have been read.
                supportTickets.add(supportTicket);
            }
        }
    }
}
