/*
 * Feeds a list of City objects to a list or dropdown view: getView inflates or reuses a row and
 * shows the city name and, depending on the mapFollow setting, its region, while findCity maps
 * typed text back to a City from the same list. The adapter only reads the list it was given and
 * never changes it.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.City;
import com.braladex.taxiclient.model.TaxiApp;

import java.util.ArrayList;

public class CityAutocompleteAdapter extends BaseAdapter {
    /**
     * The empty list is always replaced by the constructor's argument. The caller's list is kept,
     * not copied, so later changes to it show in getCount and getView, and a null list makes
     * getCount throw.
     */
    ArrayList<City> cities = new ArrayList<>();
    final Activity activity;

    public CityAutocompleteAdapter(Context context, ArrayList<City> cities) {
        // The context must be an Activity, or the cast throws.
        this.activity = (Activity) (context);
        this.cities = cities;
    }

    /**
     * Commas are removed from the query only, not from city names. The match is case-insensitive
     * and the first hit wins. A null name throws.
     */
    public City findCity(String name){
        name = name.replace(",", "");
        for (City city: this.cities) {
            if (name.equalsIgnoreCase(city.name)){
                return city;
            }
        }
        return null;
    }

    public int getCount() {
        return cities.size();
    }

    public Object getItem(int position) {
        return cities.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; use the position or getCity
        // instead.
        return 0;
    }

    public City getCity(int position) {
        return  cities.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        City city = cities.get(position);

        View vi = convertView;
        if (convertView == null) {
            // Inflating with a null root drops the layout parameters declared on the row's root
            // element.
            vi = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_address_autocomplete, null);
        }

        // Both views are looked up on every bind; if the row layout lacks either id, findViewById
        // returns null and the setText below throws.
        TextView nameTextView = (TextView) vi.findViewById(AppResources.ViewIds.nameTextView);
        TextView descTextView = (TextView) vi.findViewById(AppResources.ViewIds.descTextView);
        nameTextView.setText(city.name);
        // Reset on every bind, because a recycled row may still show the previous region.
        descTextView.setText("");
        descTextView.setVisibility(View.GONE);

        // The region line appears only with the mapFollow setting on and a non-empty region.
        if (TaxiApp.getSettings().mapFollow) {
            // Показываем только регион
            String region = city.getRegion();
            if (!TextUtils.isEmpty(region)) {
                descTextView.setText(region);
                descTextView.setVisibility(View.VISIBLE);
            }
        }
        return vi;
    }
}
