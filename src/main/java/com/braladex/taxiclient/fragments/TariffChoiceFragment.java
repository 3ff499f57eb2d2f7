/*
 * Shows the estimate's tariffs with check marks and writes the choice back to the session
 * estimate. loadTariffs rebuilds the selection map from the estimate's ";"-separated tariff
 * string, or marks every tariff when that string is empty. Tapping a row stores that tariff's id
 * and goes back, while validateAndSave stores either all marked ids or only the first, depending
 * on the mapFollow setting.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxiclient.adapter.TariffAdapter;
import com.braladex.taxiclient.model.TariffList;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TariffChoiceFragment extends ActionBarFragment implements AdapterView.OnItemClickListener {
	
	ListView tariffList;
	/**
	 * Tariff id to checked flag; shared with the adapter and rebuilt by each load.
	 */
	HashMap<String, Boolean> selectedTariffs;
	
	public TariffChoiceFragment() {
		selectedTariffs = new HashMap<String, Boolean>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews(View parent) {
		super.initViews(parent);
		tariffList = (ListView)parent.findViewById(R.id.tariffListView);
		tariffList.setOnItemClickListener(this);
		loadTariffs();
	}

	@Override
	protected PageConfig getPageConfig() {
		PageConfig config = new PageConfig();
		config.layoutId = R.layout.fragment_choice_tariff;
		config.navItemId = R.string.nav_choice_tariff;
		config.fullScreen = true;
		return config;
	}
	
	@Override
	public void onStep(int step) {
		super.onStep(step);
		
		switch(step) {
		// Step 6 reloads the list from the estimate.
		case 6: {
			loadTariffs();
			break;
		}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			TariffAdapter tariffAdapter = (TariffAdapter)parent.getAdapter();
			TariffList.Tariff tariff = tariffAdapter.getTariff(position);
			// A tap replaces the selection with this single id and leaves through the activity's
			// back handling.
			TaxiApp.orderSession.getEstimate().selectedTariffs = tariff.id;
			getActivity().onBackPressed();
		}
		catch (Exception e) {
			AppLog.log(e.getMessage());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean validateAndSave() {
		// Копируем в лист выбранные тарифы
		ArrayList<String> listSelected = new ArrayList<String>();
		// Example: {a: true, b: false, c: true} gives [a, c] in the map's iteration order.
		for (Map.Entry<String, Boolean> entry: selectedTariffs.entrySet())
			if (entry.getValue())
				listSelected.add(entry.getKey());
		if (TaxiApp.getSettings().mapFollow) {
			// сохраняем все отмеченные тарифы
			TaxiApp.orderSession.getEstimate().selectTariffs(new ArrayList<String>(listSelected));
		}
		else {
			// выбираем первый отмеченный тариф
			if (listSelected.size() == 0) {
				AppLog.showToast(getActivity(), "Вебирите тариф");
				// true tells the caller to stop, so the screen stays open.
				return true;
			}
			TaxiApp.orderSession.getEstimate().selectedTariffs = listSelected.get(0);
		}
		// Once the selection is stored, the parent's check gives the result.
		return super.validateAndSave();
	}

	private void loadTariffs() {
		// The old adapter is removed first, so the list stays empty when the estimate has no
		// tariffs.
		tariffList.setAdapter(null);
		// взяли тарифы и отметили 
		TariffList cachedTariffs = TaxiApp.orderSession.getEstimate().tariffs;
		if (cachedTariffs != null) {
			selectedTariffs.clear();
			if (!TextUtils.isEmpty(TaxiApp.orderSession.getEstimate().selectedTariffs)) {
				// отмечаем только тарифы из списка через ";"
				for (TariffList.Tariff p : cachedTariffs.items)
					selectedTariffs.put(p.id, false);
				// Names from the string are marked even if no listed tariff has that id; "eco;vip"
				// with items eco and std gives eco true, std false and vip true.
				for (String tariffName : TaxiApp.orderSession.getEstimate().selectedTariffs.split(";"))
					selectedTariffs.put(tariffName, true);
			}
			else {
				// проставляем все тарифы отмеченными
				for (TariffList.Tariff p : cachedTariffs.items)
					selectedTariffs.put(p.id, true);
			}
			
			TariffAdapter adapter = new TariffAdapter(getActivity(),
					cachedTariffs.items, selectedTariffs);
			tariffList.setAdapter(adapter);
		}
	}
}
