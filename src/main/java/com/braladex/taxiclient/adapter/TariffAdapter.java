/*
 * Binds a list of tariffs to rows showing name, price, an optional description and a checkbox,
 * whose state comes from checkedStates by tariff id. Each bound checkbox carries its tariff as its
 * tag. The shared checkListener writes the clicked state back to the map, clearing the other
 * entries first when settings.mapFollow is off, then invalidates the list so every row rebinds
 * from the map.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TariffList;
import com.braladex.taxiclient.model.TaxiApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The checked state lives in checkedStates, keyed by tariff id, and not in the views, so
 * recycled rows and the caller see the same selection.
 */
public class TariffAdapter extends BaseAdapter {

    ArrayList<TariffList.Tariff> tariffs;
    /**
     * Assigned by reference from the constructor, so the caller reads the selection that
     * checkListener writes.
     */
    HashMap<String,Boolean> checkedStates;
    final Activity activity;

    public TariffAdapter(Activity activity, ArrayList<TariffList.Tariff> tariffs,
                         HashMap<String,Boolean> checkedStates) {
        this.activity = activity;
        this.tariffs = tariffs;
        this.checkedStates = checkedStates;
    }

    public TariffList.Tariff getTariff(int position) {
        return tariffs.get(position);
    }

    @Override
    public int getCount() {
        return tariffs.size();
    }

    @Override
    public Object getItem(int position) {
        return tariffs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final TariffList.Tariff tariff = tariffs.get(position);

        // relate the view with the xml view we created
        if(view == null) {
            // this is how you instantiate a layout xml in any of your classes
            LayoutInflater inflater = activity.getLayoutInflater();
            //retrieve the inflated view
            view = inflater.inflate(AppResources.LayoutIds.item_tariff_list_view,
                    null);
        }

        // Views
        TextView nameTextView = (TextView) view.findViewById(AppResources.ViewIds.tariffNameTextView);
        TextView priceTextView = (TextView) view.findViewById(AppResources.ViewIds.tariffPriceTextView);
        final CheckBox useTariffCheckBox = (CheckBox) view.findViewById(AppResources.ViewIds.useTariffCheckBox);

        // A recycled row's checkbox gets the tariff it now shows, which checkListener reads back
        // on click.
        useTariffCheckBox.setTag(tariff);
        useTariffCheckBox.setOnClickListener(null);
        Boolean checked = checkedStates.get(tariff.id);
        // The box shows the state stored for this tariff's id.
        useTariffCheckBox.setChecked(checked);
        useTariffCheckBox.setOnClickListener(checkListener);

        // Данные
        nameTextView.setText(tariff.name);
        String priceText = TaxiApp.orderSession.formatPrice(tariff.price);
        // A priceType of 2 puts "от " in front of the formatted price; any other type shows the
        // price alone.
        priceTextView.setText(tariff.priceType == 2 ? ("от " + priceText) : priceText);

        // Коментарий
        TextView descTextView = (TextView) view.findViewById(AppResources.ViewIds.tariffDescTextView);
        // The description is hidden when empty, so a recycled row does not keep the text of
        // another tariff.
        if (!TextUtils.isEmpty(tariff.description)) {
            descTextView.setText(tariff.description);
            descTextView.setVisibility(View.VISIBLE);
        } else {
            descTextView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * One listener serves every row and finds the row's tariff through the checkbox tag.
     */
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox useTariffCheckBox = (CheckBox)v;
            if (useTariffCheckBox != null) {
                TariffList.Tariff tariff = (TariffList.Tariff) v.getTag();
                if (tariff != null) {
                    // Если не разрешен множественный показ снимаем состояние с предыдущих элементов
                    if (!TaxiApp.getSettings().mapFollow) {
                        for(String k : checkedStates.keySet()) {
                            checkedStates.put(k,false);
                        }
                    }
                    checkedStates.put(tariff.id,useTariffCheckBox.isChecked());
                    // Invalidating the data redraws every row, so boxes cleared in the map are
                    // shown unchecked too.
                    TariffAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    };

}// End of Adapter
