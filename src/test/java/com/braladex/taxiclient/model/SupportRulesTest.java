/*
 * Builds update responses as XML strings and parses them with CommandResponse.parse into
 * SyncResponse. It then checks the parsed tickets and messages, how OrderSession.onResponse merges
 * incoming tickets into the session's list, and how unread support replies are counted. TaxiApp is
 * reset after each test because the session keeps its tickets between them.
 */
package com.braladex.taxiclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.SyncResponse;
import com.braladex.xml.XmlReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Support tickets as update brings them: parsing, merging and counting unread replies. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    @After
    public void tearDown() {
        TaxiApp.reset();
    }

    static String ticket(int id, String messages) {
        return "<ticket ticketId=\"" + id + "\" state=\"0\" createTime=\"100\" updateTime=\"200\">" + messages + "</ticket>";
    }

    /**
     * The read flag goes in as the text "true" or "false" through string concatenation.
     */
    static String message(int id, int type, boolean read) {
        return "<message messageId=\"" + id + "\" createTime=\"150\" messageType=\"" + type + "\" readStatus=\"" + read
                + "\" message=\"m" + id + "\"/>";
    }

    static SyncResponse update(String tickets) throws Exception {
        // The update command is expected to parse into a SyncResponse; the cast fails otherwise.
        return (SyncResponse) CommandResponse.parse(XmlReader.parseRoot("<response command=\"update\" sessionId=\"1\" status=\"OK\"><orders/>"
                + "<supportTickets>" + tickets + "</supportTickets></response>"), null);
    }

    static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (SupportTicket s : TaxiApp.orderSession.getTickets())
            ids.add(s.ticketId);
        return ids;
    }

    @Test
    public void updateParsesTicketsAndTheirMessages() throws Exception {
        SyncResponse sync = update(ticket(7, message(1, 1, true) + message(2, 2, false)));
        SupportTicket ticket = sync.supportTickets.get(0);
        assertEquals(7, ticket.ticketId);
        assertEquals(200, ticket.updateTime);
        assertEquals(2, ticket.messages.size());
        SupportMessage reply = ticket.messages.get(1);
        assertEquals(2, reply.messageId);
        assertEquals(2, reply.messageType);
        assertFalse(reply.read);
        assertEquals("m2", reply.text);

        try {
            // readStatus is required, so parsing must throw an Exception with a non-empty message.
            // The AssertionError is an Error, not an Exception, so the catch below does not
            // swallow it.
            update(ticket(7, "<message messageId=\"1\" createTime=\"1\" messageType=\"2\" message=\"x\"/>"));
            throw new AssertionError("a message without readStatus was accepted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
        }
    }

    @Test
    public void anIncomingTicketReplacesItsOldCopyAtTheEnd() throws Exception {
        // Ticket 1 holds one unread reply (type 2) and ticket 2 holds none, so the unread count is
        // 1.
        TaxiApp.orderSession.onResponse(update(ticket(1, message(1, 2, false)) + ticket(2, "")));
        assertEquals(List.of(1, 2), ids());
        assertEquals(1, TaxiApp.orderSession.getUnreadSupportCount());

        // The new copy of ticket 1 replaces the old one and moves to the end of the list, giving
        // order 2, 1. Ticket 2 stays although this update leaves it out. Message 1 is now read
        // while 3 and 4 are unread, so the count becomes 2.
        TaxiApp.orderSession.onResponse(update(ticket(1, message(1, 2, true) + message(3, 2, false) + message(4, 2, false))));
        assertEquals(List.of(2, 1), ids());
        assertEquals(3, TaxiApp.orderSession.getTicket(1).messages.size());
        assertEquals(2, TaxiApp.orderSession.getUnreadSupportCount());
    }

    @Test
    public void onlyUnreadRepliesFromSupportCount() {
        SupportTicket ticket = new SupportTicket();
        // Each pair is {messageType, read}. Of the four messages only the unread type-2 one
        // counts, so the result is 1, and it stays 1 with state set to 9.
        for (int[] s : new int[][]{{1, 0}, {2, 0}, {2, 1}, {3, 0}}) {
            SupportMessage message = new SupportMessage();
            message.messageType = s[0];
            message.read = s[1] == 1;
            ticket.messages.add(message);
        }
        ticket.state = 9;
        assertEquals(1, ticket.countUnreadMessages());
    }
}
