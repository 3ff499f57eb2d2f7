/*
 * Lets the user pick a requested order time with a day spinner and a 24-hour time picker, and
 * stores it in the session estimate when OK is pressed. selectedTime holds the value: widget
 * listeners read into it, checkNotInPast moves it to the next five-minute mark after now when it
 * is past, and updateTimeText writes it back to both widgets and the title. The updatingTime flag
 * keeps those writes from firing the listeners again.
 */
package com.braladex.taxiclient.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.braladex.taxiclient.adapter.DateChoiceAdapter;
import com.braladex.taxiclient.model.R;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.CustomTimePicker;
import com.braladex.taxiclient.utils.DateUtils;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.ThemeUtils;
import com.braladex.util.AppLog;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeChoiceFragment  extends ActionBarFragment implements AdapterView.OnItemSelectedListener {
	
	RelativeLayout timePickerLayout;
	TextView timeTitle;
	TextView okText;
	/**
	 * The time being edited; a new Calendar replaces it on a day change or a past-time correction.
	 */
	Calendar selectedTime;
	Spinner dateSpinner;  
	CustomTimePicker timePicker;
	boolean updatingTime;  // защита от повторного входа при обновлении виджетов

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order of sources: saved state, then the estimate's earlier time, then the next whole
		// hour; at 14:37 the default is 15:00.
		selectedTime = Calendar.getInstance();
		// Попробуем восстановить значения, введенные ранее
		if (savedInstanceState != null && savedInstanceState.containsKey("ReqAutoTime"))
			selectedTime.setTimeInMillis(savedInstanceState.getLong("ReqAutoTime", 0));
		else if (TaxiApp.orderSession.getEstimate().requestedTime != 0)
			selectedTime.setTimeInMillis(TaxiApp.orderSession.getEstimate().requestedTime);
		else {
			selectedTime.set(Calendar.MINUTE, 0);
			selectedTime.set(Calendar.SECOND, 0);
			selectedTime.set(Calendar.MILLISECOND, 0);
			selectedTime.add(Calendar.HOUR, 1);
		}
		// Restored values are rounded as well, so 10:07 becomes 10:10.
		selectedTime = roundToNextFiveMinutes(selectedTime);
	}

	@Override
	protected void initViews(View parent) {
		super.initViews(parent);

		timeTitle = (TextView)parent.findViewById(R.id.timeTitle);
		okText = (TextView)parent.findViewById(R.id.okTextView);
		ThemeUtils.applyButtonBackground(okText);

		timePickerLayout = (RelativeLayout)parent.findViewById(R.id.timePickerLayout);
		dateSpinner = (Spinner)parent.findViewById(R.id.dateSpinner);
		timePicker = (CustomTimePicker)parent.findViewById(R.id.customTimePicker);

		dateSpinner.setAdapter(new DateChoiceAdapter(getActivity()));
		dateSpinner.setOnItemSelectedListener(this); 
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker widget, int hourOfDay, int minute) {
				// Changes written by updateTimeText are ignored here, which stops a feedback loop.
				if (!updatingTime) {
					readTimeFromPicker();
					checkNotInPast();
				}
			}});
		okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaxiApp.orderSession.getEstimate().requestedTime = selectedTime.getTimeInMillis();
				Navigator.openOrder(true);
			}
		});
		refreshTime();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Same key that onCreate() reads back.
			outState.putLong("ReqAutoTime", selectedTime.getTimeInMillis());
		}
		catch (Exception e) {
			AppLog.log(e.toString());
		}
	}
	
	/**
	 * Rounds up to a multiple of five minutes; exact multiples stay, and only the hour, minute and
	 * date are read from time. Examples: 14:52 gives 14:55, 14:57 gives 15:00, and 23:58 gives
	 * 00:00 on the next day.
	 */
	Calendar roundToNextFiveMinutes(Calendar time) {
		Calendar result = DateUtils.startOfDay(time);
		int hour = time.get(Calendar.HOUR_OF_DAY);
		int minute = time.get(Calendar.MINUTE);
		minute = (int)Math.ceil(minute / 5.0) * 5;
		if (minute > 55) {
			result.set(Calendar.MINUTE, 0);
			if (hour < 23) {
				result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY) + 1);
				result.set(Calendar.DATE, time.get(Calendar.DATE));
			}
			else {
				result.set(Calendar.HOUR_OF_DAY, 0);
				result.set(Calendar.DATE, time.get(Calendar.DATE) + 1);
			}
		}
		else {
			result.set(Calendar.MINUTE, minute);
			result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			result.set(Calendar.DATE, time.get(Calendar.DATE));
		}
		return result;
	}
	
	void updateTimeText() {
		if (!updatingTime) {
			try {
				updatingTime = true;
				timePicker.setCurrentHour(selectedTime.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(selectedTime.get(Calendar.MINUTE));
				// The spinner index is taken as the day offset from today.
				dateSpinner.setSelection(DateUtils.daysFromToday(selectedTime));
				long timestamp = selectedTime.getTimeInMillis();
				String timeString = "Время\n" + DateUtils.formatTime(timestamp,
						TimeZone.getDefault().getOffset(timestamp));
				timeTitle.setText(timeString);
			} finally {
				// The flag is reset even if a widget call throws, so later listener events are not
				// ignored for good.
				updatingTime = false;
			}
		}
	}

	@Override
	protected PageConfig getPageConfig() {
		PageConfig config = new PageConfig();
		config.layoutId = R.layout.fragment_choice_req_time;
		config.navItemId = R.string.nav_choice_req_time;
		config.fullScreen = true;
		return config;
	}
	
	void refreshTime() {
		updateTimeText();
	}
	
	/**
	 * Only hour and minute are copied; the day comes from the date already in selectedTime.
	 */
	void readTimeFromPicker() {
		selectedTime.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		selectedTime.set(Calendar.MINUTE, timePicker.getCurrentMinute());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!updatingTime) {
			DateChoiceAdapter adapter = (DateChoiceAdapter) parent
					.getAdapter();
			// The adapter's date replaces selectedTime, and the picker's hour and minute are then
			// put onto it.
			selectedTime = adapter.getDate(position);
			readTimeFromPicker();
			checkNotInPast();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	void checkNotInPast() {
		Calendar now = Calendar.getInstance();
		// A moment already past is moved to now rounded up; choosing 09:00 today at 09:12 gives
		// 09:15.
		if (now.compareTo(selectedTime) > 0) {
			selectedTime = roundToNextFiveMinutes(now);
			// обновляем виджеты после обработки текущего события
			timePicker.post(new Runnable() {
				@Override
				public void run() {
					updateTimeText();
				}
			});
		}
		else
			updateTimeText();
	}
}
