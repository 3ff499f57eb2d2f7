/*
 * Drives a two-box address picker in which a city box and a street box share one list view, whose
 * adapter switches between city suggestions and address suggestions. Typing in either box clears
 * the matching part of selectedAddress and, after a 400 ms debounce on one shared handler, starts
 * a search: performSearch for cities, or the server's findAddresses for streets. Replies reach
 * onMessage, which fills the list or picks a city by itself, and a tap or the Done key then sets
 * the city or the address. A complete address with a house number goes to the subclass through
 * onAddressSelected, and selectedAddress must be non-null by onStart because
 * refreshSelectedAddress reads it directly.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.adapter.CityAutocompleteAdapter;
import com.braladex.taxiclient.adapter.SearchAddressAdapter;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.City;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CitiesResponse;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ObjectsResponse;
import com.braladex.taxiclient.utils.DrawableCache;
import com.braladex.taxiclient.utils.ThemeUtils;
import com.braladex.util.AppLog;

import java.util.ArrayList;

// Базовый класс выбора адреса с автоподстановкой города и улицы.
public abstract class AddressSearchFragment extends ActionBarFragment implements AdapterView.OnItemClickListener {
	
	protected ImageView addressIcon;
	protected Button clearAddressButton;
	protected EditText addressEdit;
	protected ImageView cityIcon;
	protected Button clearCityButton;
	protected EditText cityEdit;
	protected ListView addressesList;
	protected BaseAdapter adapter;
	protected View mapTextLayout;
	protected TextView mapText;
	/**
	 * Handler bound to the looper of the thread that builds the fragment; it carries the debounced
	 * searches and the keyboard re-show. Both schedule methods empty it first, so a city search
	 * cancels a pending street search and the other way round.
	 */
	Handler handler;
	/**
	 * Current selection; whether its city is set decides if the address box is enabled, and it is
	 * cleared whenever the typed text or the city stop matching it.
	 */
	protected RoutePoint selectedAddress;
	/**
	 * When set, searches pass customPosition, falling back to the tracker's position if that is
	 * null or invalid; otherwise they pass a null point.
	 */
	protected boolean useCustomPosition;
	protected GeoPoint customPosition;
	/**
	 * Set once a getBestAddresses or getBestCities reply has been handled; until then onStart
	 * re-checks the city text and a city reply may pick a city on its own.
	 */
	private boolean bestLoaded;

	public AddressSearchFragment() {
		handler = new Handler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews(View parent) {
		super.initViews(parent);

		mapText = (TextView)parent.findViewById(R.id.mapTextView);
		ThemeUtils.applyButtonBackground(mapText);
		mapTextLayout = parent.findViewById(R.id.mapTextViewLayout);
		// The map shortcut row is shown only when map mode is on in the settings.
		mapTextLayout.setVisibility(TaxiApp.getSettings().mapMode?View.VISIBLE:View.GONE);
		addressIcon = (ImageView) parent.findViewById(R.id.addressIcon);
		addressIcon.setImageDrawable(DrawableCache.getTinted(
                R.drawable.ic_home_24dp, getContext().getResources().getColor(R.color.common_text_color)));
		addressEdit = (EditText)parent.findViewById(R.id.addressEditText);
		// Starts disabled; refreshSelectedAddress enables it once a city is set.
		addressEdit.setEnabled(false);
		// Both boxes share one editor listener, so Done in either box runs onAddressEditorDone.
		addressEdit.setOnEditorActionListener(editorActionListener);
		addressEdit.addTextChangedListener(addressWatcher);
		clearAddressButton = (Button)parent.findViewById(R.id.clearAddressBtn);
		clearAddressButton.setVisibility(View.VISIBLE);
		clearAddressButton.setBackgroundDrawable(DrawableCache.getTinted(
                R.drawable.ic_clear_black_36dp, getContext().getResources().getColor(R.color.common_text_color)));
		clearAddressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes through the watcher: the empty text clears selectedAddress and, with a city
				// set, schedules a street search for the empty string.
				addressEdit.setText("");
			}
		});
		cityIcon = (ImageView) parent.findViewById(R.id.cityIcon);
		cityIcon.setImageDrawable(DrawableCache.getTinted(
                R.drawable.ic_location_city_black_24dp, getContext().getResources().getColor(R.color.common_text_color)));
		cityEdit = (EditText)parent.findViewById(R.id.cityEditText);
		cityEdit.setEnabled(true);
		cityEdit.setOnEditorActionListener(editorActionListener);
		// setText calls made in code also fire these watchers, so refreshSelectedAddress and
		// setCity can start searches themselves.
		cityEdit.addTextChangedListener(cityWatcher);
		clearCityButton = (Button)parent.findViewById(R.id.clearCityBtn);
		clearCityButton.setVisibility(View.VISIBLE);
		clearCityButton.setBackgroundDrawable(DrawableCache.getTinted(
                R.drawable.ic_clear_black_36dp, getContext().getResources().getColor(R.color.common_text_color)));
		clearCityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The watcher then drops the selected city and schedules a city search for the
				// empty string.
				cityEdit.setText("");
			}
		});

		// This one list shows either address or city suggestions, depending on which show method
		// last installed an adapter.
		addressesList = (ListView)parent.findViewById(R.id.bestAdressesListView);
        addressesList.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Re-syncs both boxes with selectedAddress each time the fragment starts.
		refreshSelectedAddress();

		// Schedules a city search only if no city is set or its name differs from the box.
		if (!bestLoaded)
			onCityTextChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops pending searches and keyboard requests so none run after the fragment stops.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onMessage(CommandResponse response) {
		super.onMessage(response);
		
		switch (response.getCommand()) {
		case "getBestAddresses": {
			showAddresses(((ObjectsResponse)response).objects);
			bestLoaded = true;
			break;
		}
		case "getBestCities": {
			ArrayList<City> cities = ((CitiesResponse)response).cities;
			// A city is picked automatically only for the first best-list reply, when the list is
			// non-empty and the city box is empty. Example: a first reply [A, B] with an empty box
			// selects A, or the taximeter match, instead of listing both; any later reply is just
			// listed.
			if (!bestLoaded && cities.size() > 0 && TextUtils.isEmpty(cityEdit.getText().toString())) {
				City newCity = cities.get(0);
				if (TaxiApp.getSettings().useTaximeter) {
					// Если используем такси-метр, выбираем соответствующий город, прежде чем искать адреса
					String taximeterCity = TaxiApp.config.getLastFromCity();
					// When taximeter mode is on, a city whose id matches the session city
					// replaces the first entry. If none matches, the first city is kept.
					if (!TextUtils.isEmpty(taximeterCity)) for (City city: cities) {
						if (TextUtils.equals(city.id, taximeterCity)) {
							newCity = city;
							break;
						}
					}
				}
				// setCity also removes the old suggestion list and refreshes both boxes.
				setCity(newCity);
			}
			else 
				showCities(cities);
			bestLoaded = true;
			break;
		}
		}
	}

	/**
	 * Each call cancels whatever is pending and posts one findAddresses request 400 ms later, so
	 * quickly typing five letters sends a single request, for the last text.
	 */
	protected void scheduleStreetSearch(final GeoPoint point, final String street, final City city) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TaxiApp.server.findAddresses(point, street, city, true, 20);
			}
		}, 400);
	}
	
	/**
	 * Same 400 ms debounce for the city text, handed to the subclass's performSearch.
	 */
	protected void scheduleCitySearch(final GeoPoint point, final String city) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				performSearch(point, city);
			}
		}, 400);
	}

	/**
	 * Copies the reply into a new list before building the adapter; the adapter also gets the
	 * selected city id, so selectedAddress must be set.
	 */
	private void showAddresses(ArrayList<RoutePoint> addresses) {
		ArrayList<RoutePoint> handCopy = new ArrayList<RoutePoint>();
		handCopy.addAll(addresses);
		adapter = new SearchAddressAdapter(getActivity(), selectedAddress.getCityId(),
                handCopy);
		addressesList.setAdapter(adapter);
	}
	
	private void showCities(ArrayList<City> cities) {
		ArrayList<City> handCopy = new ArrayList<City>();
		handCopy.addAll(cities);
		adapter = new CityAutocompleteAdapter(getActivity(), handCopy);
		addressesList.setAdapter(adapter);
	}
	
	/**
	 * The adapter field tells which kind of list is shown. A tapped address always refreshes the
	 * boxes but completes the selection only if it has a house number; otherwise the user goes on
	 * typing the number. Any exception is logged and the tap has no further effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		try {
			if (adapter instanceof SearchAddressAdapter) {
				SearchAddressAdapter adapter = (SearchAddressAdapter)parent.getAdapter();
				selectedAddress = adapter.getAddress(index);
				refreshSelectedAddress();
				if (selectedAddress.hasHouseNumber())
					onAddressSelected();
			}
			else if (adapter instanceof CityAutocompleteAdapter) {
				City city = ((CityAutocompleteAdapter)adapter).getCity(index);
				setCity(city);
			}
		}
		catch (Exception e) {
			AppLog.log(e.getMessage());
		}
	}
	
	/**
	 * Runs after every change to the address box, including setText calls from
	 * refreshSelectedAddress and setCity.
	 */
	TextWatcher addressWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			onAddressTextChanged();
		}
	};

	/**
	 * Runs onCityTextChanged on every change to the city box, including setText calls made in
	 * code.
	 */
	TextWatcher cityWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onCityTextChanged();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Done runs onAddressEditorDone and consumes the event; any other action is left unconsumed
	 * and asks, after the current event, for the keyboard on the address box.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consume = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onAddressEditorDone();
				consume = true;
			}
			else {
				// снова показываем клавиатуру для поля адреса
				handler.post(new Runnable() {
					@Override
					public void run() {
						showKeyboard(addressEdit);
					}
				});
			}
			return consume;
		}
	};

	/**
	 * With address suggestions shown, the typed street is matched against them: a match without a
	 * house number only shows a toast, a match with one completes the selection, and no match does
	 * nothing. Otherwise the city text is matched against city suggestions, and if that fails the
	 * "address not found" toast is shown.
	 */
	private void onAddressEditorDone() {
		if (adapter instanceof SearchAddressAdapter) {
			RoutePoint newAddress = ((SearchAddressAdapter)adapter).findAddress(addressEdit.getText().toString());
			if (newAddress != null) {
				if (!newAddress.hasHouseNumber())
					TaxiApp.showToast("Введите номер дома");
				else {
					selectedAddress = newAddress;
					refreshSelectedAddress();
					onAddressSelected();
				}
			}
		}
		else {
			if (adapter instanceof CityAutocompleteAdapter) {
				City newCity = ((CityAutocompleteAdapter)adapter).findCity(cityEdit.getText().toString());
				if (newCity != null) {
					setCity(newCity);
					return;
				}
			}
			TaxiApp.showToast("Адрес не найден");
		}
	}

	/**
	 * Called when selectedAddress holds an address with a house number.
	 */
	protected abstract void onAddressSelected();

	protected void refreshSelectedAddress() {
		// Refresh UI to match new selected address and city.
		String newText = selectedAddress.getLocalAddress();
		// A trailing space is added when there is no house number, so the number can be typed
		// straight after the street; "Main St" is shown as "Main St ".
		if (!TextUtils.isEmpty(newText))
			newText += selectedAddress.hasHouseNumber() ? "" : " ";
		addressEdit.setText(newText);
		if (selectedAddress.city == null)
			showKeyboard(cityEdit);
		else {
			cityEdit.setText(selectedAddress.city.name);
			// The cursor goes to the end so typing continues after the street text.
			addressEdit.setSelection(addressEdit.getText().length());
			showKeyboard(addressEdit);
		}
		// The address box is editable only while a city is chosen.
		addressEdit.setEnabled(selectedAddress.city != null);
	}
	
	protected void onAddressTextChanged() {
		// An edit that makes the text differ from the stored address clears the stored address.
		if (!TextUtils.equals(selectedAddress.getLocalAddress(), addressEdit.getText().toString()))
			selectedAddress.clear();
		// Street searches run only with a city; the point stays null unless useCustomPosition is
		// set.
		if (selectedAddress.city != null) {
			GeoPoint location = null;
			if (useCustomPosition) {
				location = customPosition;
				if (location == null || location.isInvalid())
					location = TaxiApp.locationTracker.getPosition();
			}
			scheduleStreetSearch(location, addressEdit.getText().toString(), selectedAddress.city);
		}
	}

	/**
	 * Receives the city text from the debounced city search; point may be null.
	 */
	protected abstract void performSearch(GeoPoint point, String what);
	
	protected void onCityTextChanged() {
		GeoPoint location = null;
		// A search runs only when the box no longer names the selected city, and the city is
		// dropped first, which disables the address box. Example: "Kazan" selected and the box
		// edited to "Kaza" clears the city and searches "Kaza" after 400 ms.
		if (selectedAddress.city == null || !TextUtils.equals(selectedAddress.city.name, cityEdit.getText().toString())) {
			setCity(null);
			if (useCustomPosition) {
				location = customPosition;
				if (location == null || location.isInvalid())
					location = TaxiApp.locationTracker.getPosition();
			}
			scheduleCitySearch(location, cityEdit.getText().toString());
		}
	}
	
	protected void setCity(City city) {
		// Compares objects, not ids, so passing the current city object again does nothing.
		if (city != selectedAddress.city) {
			// The address text is erased only when the city id really changes. A different
			// object with the same id keeps the text.
			if (city == null || selectedAddress.city == null ||
					!TextUtils.equals(city.id, selectedAddress.city.id))
				addressEdit.setText("");
			selectedAddress.clear();
			selectedAddress.city = city;
			// A new city removes the old suggestion list; a null city leaves it on screen.
			if (selectedAddress.city != null)
				addressesList.setAdapter(null);
			// Rewrites both boxes and enables or disables the address box to match the new city.
			refreshSelectedAddress();
		}
	}
}
