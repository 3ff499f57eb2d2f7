/*
 * Shows address search results for a city as two-line rows. A result with an object name shows
 * that name, with its street line underneath. A plain street or house shows its local address, and
 * the city name is added underneath only when the result lies in a different city. findAddress
 * maps typed text back to one of the listed results.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.AppResources;

import java.util.ArrayList;

public class SearchAddressAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument. The list is stored by
     * reference, not copied.
     */
    ArrayList<RoutePoint> addresses = new ArrayList<>();
    /**
     * Id of the city the search ran in, used to decide when a row needs its city or a relative
     * street line.
     */
    String cityId;
    final Activity activity;

    public SearchAddressAdapter(Context activity, String cityId, ArrayList<RoutePoint> addresses) {
        this.activity = (Activity) activity;
        this.addresses = addresses;
        this.cityId = cityId;
    }

    /**
     * Both sides have commas removed and outer whitespace trimmed, then are compared ignoring
     * case. For example, "Lenina 5," matches a result whose local address is "lenina 5". The first
     * match in list order wins, and null means no match. A null argument throws
     * NullPointerException.
     */
    public RoutePoint findAddress(String addr){
        addr = addr.replace(",", "").trim();
        for (RoutePoint address: this.addresses) {
            String localAddress = address.getLocalAddress().replace(",", "").trim();
            if (addr.equalsIgnoreCase(localAddress)){
                return address;
            }
        }
        return null;
    }

    public int getCount() {
        return addresses.size();
    }

    public Object getItem(int position) {
        return addresses.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public RoutePoint getAddress(int position) {
        return  addresses.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RoutePoint addr = addresses.get(position);

        View vi = convertView;
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_address_autocomplete, null);
        }

        TextView nameTextView = (TextView) vi.findViewById(AppResources.ViewIds.nameTextView);
        TextView descTextView = (TextView) vi.findViewById(AppResources.ViewIds.descTextView);
        // Reset on every bind, because rows are recycled and would otherwise keep the description
        // of a previous result.
        descTextView.setText("");
        descTextView.setVisibility(View.GONE);

        // Named objects show the name as the title. The street line goes below only when a street
        // name exists, built relative to the search city.
        if (addr.hasObjectName()){
            nameTextView.setText(addr.objectName);
            // текстовое описание только для улиц
            if (!TextUtils.isEmpty(addr.streetName)) {
                descTextView.setText(addr.getAddressFrom(this.cityId));
                descTextView.setVisibility(View.VISIBLE);
            }
        }else{
            // Просто улица или дом
            nameTextView.setText(addr.getLocalAddress());
            // The city name is added only when the city's id differs from the search city.
            if (addr.city != null && !TextUtils.equals(addr.city.id, this.cityId)) {
                descTextView.setText(addr.city.name);
                descTextView.setVisibility(View.VISIBLE);
            }
        }
        return vi;
    }
}
