/*
 * Shows one support ticket's message thread and sends messages, or creates the ticket when none
 * exists yet. ticketId starts from saved state in onCreate, then from the arguments in initViews,
 * and is replaced by the id in a "supportTicket" server reply. The value 0 means a new ticket.
 * onResume and step event 11 both rebuild the thread through showTicket, which also queues read
 * marks. The list's scroll state is saved in onPause and reapplied in onResume after the adapter
 * is replaced.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.adapter.SupportMessagesAdapter;
import com.braladex.taxiclient.model.AppResources.ColorIds;
import com.braladex.taxiclient.model.AppResources.DrawableIds;
import com.braladex.taxiclient.model.AppResources.LayoutIds;
import com.braladex.taxiclient.model.AppResources.StringIds;
import com.braladex.taxiclient.model.AppResources.ViewIds;
import com.braladex.taxiclient.model.SupportTicket;
import com.braladex.taxiclient.model.SupportMessage;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.SupportTicketResponse;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.util.AppLog;

public class SupportTicketFragment extends ActionBarFragment{
    /**
     * 0 means no ticket exists yet, so sendMessage creates one instead of appending to it.
     */
    int ticketId;

    Parcelable listState;
    /**
     * Only the keyboard's Done action sends and is reported as handled; other actions return false
     * so the default behaviour still runs.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendMessage();
                handled = true;
            }
            return handled;
        }
    };
    EditText messageInput;
    SupportMessagesAdapter messageAdapter;
    ListView messagesList;
    ImageView sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readTicketId in initViews runs later and overwrites this value whenever arguments exist,
        // since a missing key gives 0.
        if (savedInstanceState!=null && savedInstanceState.containsKey("ticketId"))
            ticketId = savedInstanceState.getInt("ticketId");
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        messagesList = (ListView)root.findViewById(ViewIds.messagesListView);

        sendButton = (ImageView)root.findViewById(ViewIds.iconSendMessage);
        sendButton.setImageDrawable(DrawableCache.getTinted(DrawableIds.ic_send_black_36dp, getResources().getColor(ColorIds.common_text_color)) );
        messageInput = (EditText)root.findViewById(ViewIds.messageEditText);
        messageInput.setOnEditorActionListener(editorActionListener);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        readTicketId();
    }

    /**
     * If there are no arguments, getInt throws, the error is logged and ticketId keeps its earlier
     * value.
     */
    private void readTicketId() {
        try {
            Bundle args = getArguments();
            ticketId = args.getInt("ticketId");
        }catch (Exception ex){
            AppLog.log(ex.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Uses the same "ticketId" key that onCreate reads, so an id received from the server
            // can survive recreation.
            savedInstanceState.putInt("ticketId", ticketId);
        } catch (Exception ex){
            AppLog.log(ex.toString());
        }
    }

    /**
     * The text is trimmed first. Empty text is ignored, and over 1024 characters only shows a
     * toast: 1025 is rejected, 1024 is sent. After sending, the input is cleared and an update is
     * requested so the thread refreshes.
     */
    private void sendMessage() {
        final int MAX_LENGTH = 1024;
        String msg = messageInput.getText().toString().trim();
        if (!TextUtils.isEmpty(msg)) {
            if (msg.length() > MAX_LENGTH)
                TaxiApp.showToast("Сообщение не должно превышать "+MAX_LENGTH+" знака");
            else {
                // With id 0 the text opens a new ticket. Its id arrives later through onMessage
                // and is used for the next messages.
                if (ticketId==0)
                    TaxiApp.server.sendNewTicket(msg);
                else
                    TaxiApp.server.sendMessage(ticketId, msg);
                messageInput.setText("");
                TaxiApp.server.requestUpdate();
            }
        }
    }

    @Override
    protected PageConfig getPageConfig(){
        PageConfig config = new PageConfig();
        config.layoutId = LayoutIds.fragment_support_ticket;
        config.navItemId = StringIds.nav_support_ticket;
        return config;
    }

    @Override
    public void onResume(){
        super.onResume();
        showTicket();
        // Restored after showTicket, because showTicket sets a new adapter, which would otherwise
        // leave the list at the top.
        if (listState != null)
            messagesList.onRestoreInstanceState(listState);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Captured here because onResume replaces the adapter.
        listState = messagesList.onSaveInstanceState();
    }


    @Override
    public void onStep(int eventId) {
        super.onStep(eventId);
        switch (eventId) {
            case 11:
                // Same rebuild as onResume, including read marks, but without restoring scroll
                // state.
                showTicket();
                break;
        }
    }

    @Override
    public void onMessage(CommandResponse message) {
        super.onMessage(message);
        switch (message.getCommand()){
            case "supportTicket":
                SupportTicketResponse response = (SupportTicketResponse)message;
                // Adopting the server's id makes later sends go to this ticket instead of creating
                // another.
                ticketId = response.ticketId;
                break;
        }
    }

    private void showTicket() {
        // No ticket for the id, including 0, is treated as a new ticket: prompt for its text and
        // open the keyboard. Otherwise a new adapter is built over the messages each time.
        SupportTicket ticket = TaxiApp.orderSession.getTicket(ticketId);
        if (ticket==null) {
            messageInput.setHint("Введите текст обращения");
            showKeyboard(messageInput);
        } else{
            messageInput.setHint("Текст сообщения");
            messageAdapter = new SupportMessagesAdapter(getActivity(), ticket.messages);
            messagesList.setAdapter(messageAdapter);
            markMessagesRead();
        }
    }

    /**
     * A read mark is queued for every message with messageType 2 that is not read. There is one flush
     * after the loop, not one per message. Nothing happens if the ticket is gone.
     */
    private void markMessagesRead() {
        SupportTicket ticket = TaxiApp.orderSession.getTicket(ticketId);
        if (ticket!=null) {
            for (int j = 0; j < ticket.messages.size(); j++) {
                SupportMessage message = ticket.messages.get(j);
                if (message.messageType == 2 && !message.read) {
                    TaxiApp.server.markRead(ticket.ticketId, message.messageId);
                }
            }
            TaxiApp.server.requestUpdate();
        }
    }
}
