/*
 * Lists the session's support tickets and opens a tapped one by its ticketId. The add menu item
 * opens the ticket page with id 0, which that page treats as a new ticket. The list is rebuilt
 * from TaxiApp.orderSession on resume and on step event 11. On resume the scroll position saved in
 * onPause is restored.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxiclient.adapter.SupportTicketsAdapter;
import com.braladex.taxiclient.model.AppResources.ColorIds;
import com.braladex.taxiclient.model.AppResources.DrawableIds;
import com.braladex.taxiclient.model.AppResources.MenuIds;
import com.braladex.taxiclient.model.AppResources.StringIds;
import com.braladex.taxiclient.model.AppResources.ViewIds;
import com.braladex.taxiclient.model.AppResources.LayoutIds;
import com.braladex.taxiclient.model.SupportTicket;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.Navigator;

public class SupportTicketsFragment extends ActionBarFragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced on every loadTickets. onItemClick maps positions through whichever adapter is
     * current.
     */
    SupportTicketsAdapter ordersAdapter;
    ListView ordersList;

    Parcelable listState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }


    @Override
    protected void initViews(View root) {
        super.initViews(root);

        ordersList = (ListView)root.findViewById(ViewIds.ordersListView);
        ordersList.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuIds.support_tickets, menu);
        MenuItem item = menu.findItem(ViewIds.addSupportTicket);
        // The add icon is tinted white from the shared drawable cache.
        item.setIcon(DrawableCache.getTinted(DrawableIds.ic_add_black_36dp,getResources().getColor(ColorIds.white)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== ViewIds.addSupportTicket) {
            // Id 0 tells SupportTicketFragment that there is no ticket yet.
            Navigator.openSupportTicket(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PageConfig getPageConfig(){
        PageConfig config = new PageConfig();
        config.layoutId = LayoutIds.fragment_support_tickets;
        config.navItemId = StringIds.nav_support_tickets;
        return config;
    }

    @Override
    public void onResume(){
        super.onResume();
        loadTickets();
        // Applied after loadTickets, because setting a fresh adapter resets the list position.
        if (listState != null)
            ordersList.onRestoreInstanceState(listState);

    }

    @Override
    public void onPause(){
        super.onPause();
        listState = ordersList.onSaveInstanceState();
    }

    @Override
    public void onStep(int eventId) {
        super.onStep(eventId);
        switch (eventId) {
            case 11:
                loadTickets();
                break;
        }
    }

    private void loadTickets() {
        // A new adapter is built over the current ticket list each time, rather than notifying the
        // old one.
        ordersAdapter = new SupportTicketsAdapter(getActivity(), TaxiApp.orderSession.getTickets());
        ordersList.setAdapter(ordersAdapter);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter may return null for a position; a tap there does nothing.
        SupportTicket ticket = ordersAdapter.getTicket(i);
        if (ticket!=null)
            Navigator.openSupportTicket(ticket.ticketId);
    }
}
