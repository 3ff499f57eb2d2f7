/*
 * Base for screens that follow order changes: it registers with the order session while started
 * and unregisters on stop. The listener callbacks and validation get empty defaults.
 */
package com.braladex.taxiclient.fragments;

import com.braladex.taxiclient.model.OrderListener;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ErrorInfo;

// Фрагмент интерфейса, который реагирует на какие-либо изменения заказа
public abstract class EventListenerFragment extends  ValidatingFragment implements OrderListener {

	@Override
	public void onStart() {
		super.onStart();
		TaxiApp.orderSession.addListener(this);
	}

	@Override
	public void onStop() {
		TaxiApp.orderSession.removeListener(this);
		super.onStop();
	}

	@Override
	public void onStep(int step) {
		
	}

	@Override
	public void onMessage(CommandResponse response) {
	}

	@Override
	public boolean validateAndSave() {
		// false means nothing blocks the next action.
		return false;
	}

	@Override
	public void onEvent(ErrorInfo errorInfo) {
		
	}
}
