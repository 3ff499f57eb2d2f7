/*
 * Lists the additional services that can be added to an order, one row per service with a name, a
 * price line and a checkbox, and keeps chosen quantities in a map keyed by service id. getView
 * reads the quantity for each row from that map and sets the label, price text and checkbox state
 * from it. A checkbox click writes back to the same map, asking for a quantity in a dialog when a
 * service allows more than one, then invalidates the list so every row is redrawn from the map.
 * The map is the one passed to the constructor, so selections made here are visible to the caller
 * through it.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braladex.taxiclient.model.AdditionalService;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;

import java.util.ArrayList;
import java.util.HashMap;

public class AdditionalServiceAdapter extends BaseAdapter {

    final Activity activity;
    ArrayList<AdditionalService> services;
    /**
     * Quantity per service id. A missing key means the service is not selected, and no entry is
     * ever stored with zero.
     */
    HashMap<Integer, Integer> counts;

    public AdditionalServiceAdapter(Activity activity, ArrayList<AdditionalService> services, HashMap<Integer, Integer> counts) {
        this.activity = activity;
        this.services = services;
        this.counts = counts;
    }

    public int getCount() {
        return services.size();
    }

    public Object getItem(int position) {
        return services.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final AdditionalService service = services.get(position);
        // A service with no entry is treated as quantity zero for every branch below.
        Integer amount = counts.get(service.id);
        if (amount == null)
            amount = 0;

        View vi = convertView;
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_additional_service, null);
        }

        TextView nameTextView = (TextView) vi.findViewById(AppResources.ViewIds.addServiceNameTextView);
        TextView descTextView = (TextView) vi.findViewById(AppResources.ViewIds.addServiceDescTextView);

        // The quantity is shown only when above one, so a quantity of 1 looks the same as a plain
        // name.
        nameTextView.setText(amount > 1 ?
                        String.format("%s (кол-во: %d)", service.name, amount) :
                        service.name
        );
        // Unselected rows show the unit cost, and selected rows show cost times quantity. For
        // example, cost 150 and quantity 3 pass 450 to formatPrice. The cast to long drops any
        // fraction.
        descTextView.setText(amount == 0 ? String.format("Стоимость %s", TaxiApp.orderSession.formatPrice((long) service.cost))
                : String.format("+ %s к заказу", TaxiApp.orderSession.formatPrice((long) (service.cost * amount))));

        CheckBox checkBox = (CheckBox) vi.findViewById(AppResources.ViewIds.enableCheckbox);
        checkBox.setChecked(amount != 0);
        // The listener reads the position from the tag at click time, so a recycled view acts on
        // the row it is currently bound to.
        checkBox.setTag(position);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selected = (Integer) v.getTag();
                final AdditionalService item = services.get(selected);
                if (((CheckBox) v).isChecked()) {
                    if (item.maxAmount == 1) {
                        counts.put(item.id, 1);
                    } else {
                        // Dialog entries read "1" to maxAmount, so choice index which stores
                        // quantity which + 1. For example, maxAmount 3 offers 1, 2 and 3.
                        CharSequence[] items = new CharSequence[item.maxAmount];
                        for (int i = 0; i < item.maxAmount; i++) {
                            items[i] = Integer.toString(i + 1);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Укажите количество").setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An index outside the offered range removes the entry instead of
                                // storing a quantity.
                                if (which >= 0 && which < item.maxAmount) {
                                    counts.put(item.id, which + 1);
                                } else {
                                    counts.remove(item.id);
                                }
                                notifyDataSetInvalidated();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else {
                    counts.remove(item.id);
                }
                // On the dialog path this runs as soon as the dialog opens, so the row is first
                // redrawn from the unchanged map. The dialog listener redraws again after a
                // choice.
                notifyDataSetInvalidated();
            }
        });

        return vi;
    }
}
