/*
 * Lists the user's past orders and opens the detail page of the one tapped. The first resume asks
 * the server for the history, and the "getHistory" reply builds the adapter and attaches it. Later
 * resumes reuse that adapter without a new request and restore the scroll state saved in onPause.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxiclient.adapter.OrdersAdapter;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.HistoryResponse;
import com.braladex.taxiclient.utils.Navigator;

/**
 * Fragment with the order history list
 */
public class OrdersListFragment extends ActionBarFragment implements  AdapterView.OnItemClickListener {

    ListView ordersListView;

    OrdersAdapter ordersAdapter;
    /**
     * The list's scroll state from the last pause, restored when the fragment resumes with an
     * adapter.
     */
    Parcelable listState;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        ordersListView = (ListView) view.findViewById(AppResources.ViewIds.ordersListView);
        ordersListView.setOnItemClickListener(this);
    }

    @Override
    protected PageConfig getPageConfig() {
        PageConfig pageConfig = new PageConfig();
        pageConfig.layoutId = AppResources.LayoutIds.fragment_my_orders;
        pageConfig.navItemId = AppResources.StringIds.nav_my_orders;

        return pageConfig;
    }


    @Override
    public void onResume(){
        super.onResume();

        // No adapter means the history has not arrived yet, so it is requested. Once an adapter
        // exists, resuming makes no new request.
        if (ordersAdapter == null) {
            TaxiApp.server.loadHistory();
        }
        else {
            // restore state
            ordersListView.setAdapter(ordersAdapter);
            if (listState!=null)
                ordersListView.onRestoreInstanceState(listState);
        }

    }

    @Override
    public void onPause(){
        super.onPause();

        // save list state
        listState = ordersListView.onSaveInstanceState();
    }

    @Override
    public void onMessage(final CommandResponse response) {
        super.onMessage(response);

        switch (response.getCommand()) {
            case "getHistory":
                showHistory((HistoryResponse)response);
                break;
        }
    }

    private void showHistory(HistoryResponse response) {
        ordersAdapter = new OrdersAdapter(getContext(), response.orders);

        ordersListView.setAdapter(ordersAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter may return null for a position, and a tap on such a row does nothing.
        Order order = ordersAdapter.getOrder(position);
        if (order!=null)
            Navigator.openMyOrderDetail(order);
    }
}
