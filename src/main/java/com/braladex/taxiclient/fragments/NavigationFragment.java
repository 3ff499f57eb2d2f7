/*
 * Shows the navigation list and reports the chosen entry's title resource id to the host activity,
 * which must implement NavigationCallbacks, as onAttach enforces. A theme-change broadcast redraws
 * the list, and certain step numbers rebuild the adapter's items.
 */
package com.braladex.taxiclient.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxiclient.adapter.NavigationAdapter;
import com.braladex.taxiclient.model.AppResources;

public class NavigationFragment extends EventListenerFragment {
    
    private NavigationAdapter adapter;
    private ListView listView;
    private NavigationCallbacks callbacks =null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        adapter = new NavigationAdapter(getActivity());

        View root= inflater.inflate(AppResources.LayoutIds.fragment_navigation, container, false);

        listView= (ListView) root.findViewById(AppResources.ViewIds.navigation_list);
        listView.setAdapter(adapter);

        // The tapped row is marked as checked before the callback runs; a position with no item is
        // reported as null.
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, true);
                if(callbacks != null) {
                    NavigationAdapter.NavigationItem item= adapter.getNavigationItem(position);
                    callbacks.onItemSelected(item == null ? null : Integer.valueOf(item.titleRes));
                }
            }
        });
        return root;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast when the host activity cannot receive selections.
        if (activity instanceof NavigationCallbacks) {
            callbacks = (NavigationCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        // Listens only for the theme-change action, which onThemeChanged handles.
        IntentFilter filter= new IntentFilter();
        filter.addAction("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED");
        registerThemeReceiver(filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so taps after detaching do not reach the old activity.
        callbacks = null;
    }

    @Override
    protected void onThemeChanged(Intent intent) {
        switch(intent.getAction()) {
            case "com.braladex.taxiclient.ACTION_APP_THEME_CHANGED":
                // Redraws the existing rows without rebuilding the item list.
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onStep(int step) {
        super.onStep(step);
        switch(step) {
            // These four steps rebuild the list; every other step leaves it unchanged.
            case 3:
            case 4:
            case 8:
            case 11:
                adapter.rebuild();
                break;
        }
    }

    /**
     * titleRes is null when the clicked position had no navigation item.
     */
    public static interface NavigationCallbacks {
        void onItemSelected(Integer titleRes);
    }
}
