package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.SupportTicket;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateUtils;
import com.braladex.taxiclient.utils.DrawableCache;

import java.util.ArrayList;

/**
 * Rows are recycled, so getView sets every row property on each bind, including ones that depend
 * only on position.
 */
public class SupportTicketsAdapter extends BaseAdapter {


    final Activity activity;
    ArrayList<SupportTicket> tickets;

    public SupportTicketsAdapter(Context context, ArrayList<SupportTicket> tickets) {
        // The context must be an Activity: it is cast here, and a different Context throws
        // ClassCastException at construction.
        this.activity = (Activity) context;
        this.tickets = tickets;
    }

    @Override
    public int getCount() {
        return tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return tickets.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    public SupportTicket getTicket(int position) {
        Object ob = tickets.get(position);
        if (ob != null && ob instanceof SupportTicket)
            return (SupportTicket)ob;
        return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SupportTicket ticket = this.tickets.get(position);

        // relate the view with the xml view we created
        if(view == null) {
            // this is how you instantiate a layout xml in any of your classes
            LayoutInflater inflater = activity.getLayoutInflater();
            //retrieve the inflated view
            view = inflater.inflate(AppResources.LayoutIds.item_support_ticket, null);
        }

        Resources r = activity.getResources();

        // Views
        TextView messageCountTextView = (TextView) view.findViewById(AppResources.ViewIds.messageCountTextView);
        TextView titleTextView = (TextView) view.findViewById(AppResources.ViewIds.titleTextView);


        // Stripes rows by position: even positions get gray_color and odd ones white, so row 0 is
        // gray and row 1 is white.
        view.setBackgroundColor(r.getColor((position % 2 == 0) ? AppResources.ColorIds.gray_color
                : AppResources.ColorIds.white));

        titleTextView.setText(DateUtils.formatDateTime(ticket.updateTime));
        // The count shown is the total number of messages in the ticket, not only the unread ones.
        messageCountTextView.setText("Сообщений: " + ticket.messages.size());
        TextView counterTextView = (TextView) view.findViewById(AppResources.ViewIds.counter);
        // Hidden first, so a recycled row does not keep a badge from a previous ticket when this
        // ticket has no unread messages.
        counterTextView.setVisibility(View.GONE);
        int count = ticket.countUnreadMessages();
        if(count > 0) {
            Drawable unreadBackDraw = DrawableCache.getTinted(
                    AppResources.DrawableIds.badge_fill,
                    ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400));
            counterTextView.setBackgroundDrawable(unreadBackDraw);
            counterTextView.setText(Integer.toString(count));
            counterTextView.setTextColor(r.getColor(AppResources.ColorIds.white));
            counterTextView.setVisibility(View.VISIBLE);
        }

        return view;
    }



}// End of Adapter
