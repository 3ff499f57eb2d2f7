/*
 * A TimePicker that, on devices before Lollipop, offers minutes only in 5-minute steps.
 * onAttachedToWindow gives the internal minute NumberPicker 12 slots labelled 00 to 55.
 * getCurrentMinute and setCurrentMinute convert between the slot index and real minutes. On
 * Lollipop and later every call goes straight to TimePicker.
 */
package com.braladex.taxiclient.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

public class CustomTimePicker extends TimePicker {
    public CustomTimePicker(Context context) {
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.timePickerStyle);
    }

    @Override
    public Integer getCurrentMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return super.getCurrentMinute();
        else
            return super.getCurrentMinute() * 5; //Фикс для ранних Android
    }

    @Override
    public void setCurrentMinute(Integer minutes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.setCurrentMinute(minutes);
        else
            super.setCurrentMinute((int)Math.ceil((double)minutes / 5)); //Фикс для ранних Android
    }

    //Фикс минут на ранних Android
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The internal minute view id is found by reflection. If that fails, or the view
                // is missing and np is null, the exception is printed and the picker keeps its
                // normal 0..59 range.
                int idMinute = Class.forName("com.android.internal.R$id").getField("minute").getInt(null);
                NumberPicker np = (NumberPicker)this.findViewById(idMinute);
                np.setMinValue(0);
                // 0..11 is 12 slots, one for each label built below (00, 05, ..., 55).
                np.setMaxValue(11);
                List<String> values = new ArrayList<>();
                for (int i = 0; i < 60; i+=5)
                    values.add(String.format("%02d", i));
                np.setDisplayedValues(values.toArray(new String[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
