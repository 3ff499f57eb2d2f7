/*
 * Lets the user enter an order comment and, when the settings enable it, choose additional
 * services, then writes both into the session estimate and opens the order screen. initViews reads
 * the current comment and a copy of the service amounts from the estimate, onStart puts them into
 * the views, and the Next button stores them back.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxiclient.adapter.AdditionalServiceAdapter;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;

import java.util.HashMap;

public class CommentFragment  extends ActionBarFragment {
	
	EditText commentEdit;
	TextView nextButton;
	ListView servicesList;
	/**
	 * Latest comment text, kept in step with the edit box by its watcher.
	 */
	String comment;
	/**
	 * Working map of service amounts; it is passed to the service adapter and stored in the
	 * estimate by Next.
	 */
	HashMap<Integer, Integer> selectedServices;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews(View parent) {
		super.initViews(parent);
		commentEdit = (EditText)parent.findViewById(R.id.commentEditText);
		servicesList = (ListView)parent.findViewById(R.id.addServicesListView);
		nextButton = (TextView)parent.findViewById(R.id.nextTextView);
		ThemeUtils.applyButtonBackground(nextButton);

		commentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence seq, int start, int before, int count) {
				comment = seq.toString();
			}
			@Override
			public void beforeTextChanged(CharSequence seq, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable seq) {
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Estimate estimate = TaxiApp.orderSession.getEstimate();
				// The comment is stored in the estimate's comment field.
				estimate.comment = comment; 
				// The working map itself is stored, not a further copy.
				estimate.serviceAmounts = selectedServices; 
				// после сохранения переходим к заказу
				Navigator.openOrder(true);
			}
		});
		// Запросим текущие опции
		Estimate estimate = TaxiApp.orderSession.getEstimate();
		comment = estimate.comment;
		// A copy, so the estimate's own map is replaced only when Next is pressed.
		selectedServices = new HashMap<Integer, Integer>(estimate.serviceAmounts);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		restoreComment();
	}

	@Override
	protected PageConfig getPageConfig() {
		PageConfig config = new PageConfig();
		config.layoutId = R.layout.fragment_comment;
		config.navItemId = R.string.nav_comment;
		config.fullScreen = true;
		return config;
	}

	@Override
	public void onStep(int step) {
		super.onStep(step);
		
		switch(step) {
		case 13: {
			// дополнительные услуги изменились, обновляем список
			loadServices();
			break;
		}
		}
	}

	private void restoreComment() {
		// Setting the text fires the watcher, which writes the same text back into comment.
		commentEdit.setText(comment);
		loadServices();
	}
	
	private void loadServices() {
		// дополнительные услуги отображаем только в том случае, если это в настройках
		if (TaxiApp.getSettings().additionalServicesEnabled) {
			AdditionalServiceAdapter adapter = new AdditionalServiceAdapter(getActivity(),
					TaxiApp.orderSession.getAdditionalServices(), selectedServices);
			// A new adapter is built on each load, from the session's current services and the
			// same selection map.
			servicesList.setAdapter(adapter);
		}
	};
}
