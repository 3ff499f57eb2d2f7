package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.Schedule;
import com.braladex.taxiclient.model.Segment;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Missing systemMessages or supportTickets sections leave those lists empty.
 */
public class SyncResponse extends CommandResponse {
    public ArrayList<Order> orders = new ArrayList<Order>();
    public ArrayList<String> systemMessages = new ArrayList<String>();
    public ArrayList<Schedule> supportTickets = new ArrayList<Schedule>();

	@Override
	void parseBody(Element body) throws Exception {
        // orders is replaced, while the other lists are appended to.
        orders = Order.parseOrders(body);
        parseSystemMessages(body);
        parseSupportTickets(body);
	}

    private void parseSystemMessages(Element body) throws Exception {
        Element messages = XmlReader.findElement(body, "systemMessages");
        if (messages != null) {
            // getElementsByTagName matches message elements at any depth below systemMessages, not
            // only direct children.
            NodeList nodes = messages.getElementsByTagName("message");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element)nodes.item(i);
                // A message without text throws and fails the whole body parse.
                systemMessages.add(XmlReader.getRequiredAttribute(element, "text"));
            }
        }
    }

    private void parseSupportTickets(Element body) throws Exception {
        Element tickets = XmlReader.findElement(body, "supportTickets");
        if (tickets != null) {
            // Each ticket becomes a Schedule, and its message elements become Segments in document
            // order.
            NodeList nodes = tickets.getElementsByTagName("ticket");
            for (int i = 0; i < nodes.getLength(); i++) {
                Schedule schedule = new Schedule();
                Element ticket = (Element)nodes.item(i);
                schedule.index = XmlReader.getIntAttribute(ticket, "ticketId");
                schedule.segmentCount = XmlReader.getIntAttribute(ticket, "state");
                schedule.startTime = XmlReader.getLongAttribute(ticket, "createTime");
                schedule.endTime = XmlReader.getLongAttribute(ticket, "updateTime");
                NodeList messages = ticket.getElementsByTagName("message");
                for (int j = 0; j < messages.getLength(); j++) {
                    Segment segment = new Segment();
                    Element message = (Element) messages.item(j);
                    segment.from = XmlReader.getIntAttribute(message, "messageId");
                    segment.duration = XmlReader.getLongAttribute(message, "createTime");
                    segment.state = XmlReader.getIntAttribute(message, "messageType");
                    // readStatus is required, so a message without it fails the parse.
                    segment.done = XmlReader.getRequiredBooleanAttribute(message, "readStatus");
                    segment.label = XmlReader.getRequiredAttribute(message, "message");
                    schedule.segments.add(segment);
                }
                supportTickets.add(schedule);
            }
        }
    }
}
