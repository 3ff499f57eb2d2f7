/*
 * Base fragment that lets subclasses react to the app's theme-change broadcast.
 * registerThemeReceiver registers one receiver on the application context, first unregistering any
 * earlier one, and onDestroy unregisters it; each broadcast is passed to onThemeChanged.
 */
package com.braladex.taxiclient.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.braladex.taxiclient.model.TaxiApp;

public abstract class ThemeAwareFragment extends Fragment
{
	private BroadcastReceiver themeReceiver;
	
	public void registerThemeReceiver(IntentFilter intentFilter) {
		// надо уничтожить предыдущий
		if (themeReceiver != null) {
			TaxiApp.getAppContext().unregisterReceiver(themeReceiver);
			themeReceiver = null;
		}

		themeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onThemeChanged(intent);
			}
		};
		// The theme action is added to the caller's filter, so that filter object is changed.
		intentFilter.addAction("com.braladex.taxiclient.ACTION_APP_THEME_CHANGED");
		TaxiApp.getAppContext().registerReceiver(themeReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		if (themeReceiver != null) {
			TaxiApp.getAppContext().unregisterReceiver(themeReceiver);
			themeReceiver = null;
		}

		super.onDestroy();
	}

	protected void onThemeChanged(Intent intent) {
	}
}
