/*
 * Reads the ticketId attribute of the ticket element in a supportTicket result, and ticketId stays
 * 0 for an error response because the body is then not parsed.
 */
package com.braladex.taxiclient.network;

import com.braladex.xml.XmlReader;

import org.w3c.dom.Element;

/*
Результат команды supportTicket
 */
public class SupportTicketResponse extends CommandResponse {
    public int ticketId = 0;

    @Override
    void parseBody(Element body) throws Exception {
        Element ticketEl = XmlReader.requiredElement(body, "ticket");
        ticketId = XmlReader.getIntAttribute(ticketEl, "ticketId");
    }
}
