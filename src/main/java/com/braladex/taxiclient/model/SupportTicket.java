/*
 * Holds one support ticket with its timestamps, state and messages; countUnreadMessages walks the
 * messages once.
 */
package com.braladex.taxiclient.model;

import java.util.ArrayList;

public class SupportTicket {

    public int ticketId;
    public long createTime;
    public long updateTime;
    public int state;
    /**
     * The list starts empty, not null, so counting a new ticket gives 0. A null entry in the list
     * makes counting throw.
     */
    public ArrayList<SupportMessage> messages = new ArrayList<>();

    /**
     * Only the messages list is counted; state is not consulted.
     */
    public int countUnreadMessages() {
        int res = 0;
        for(int i = 0; i < messages.size(); i++) {
            SupportMessage message = messages.get(i);
            if(message.messageType == 2 && !message.read) res++;
        }
        return res;
    }
}
