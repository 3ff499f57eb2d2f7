/*
 * Offers a fixed choice of three dates for a list or spinner. Position n stands for the date n
 * days ahead, as computed by DateUtils.calendarAfterDays.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.utils.DateUtils;

import java.util.Calendar;

public class DateChoiceAdapter extends BaseAdapter {

    final Activity activity;

    public DateChoiceAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * getItem returns a constant, so callers turn a selected position into a date through this
     * method.
     */
    public Calendar getDate(int position){
        return DateUtils.calendarAfterDays(position);
    }

    @Override
    public int getCount() {
        // Fixed at three entries, covering positions 0 to 2.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_choice_date_list_view, null);
            TextView dateTextView = (TextView) vi.findViewById(AppResources.ViewIds.dateItemTextView);
            // The row's TextView is cached in the view tag on first inflation, so recycled rows
            // skip the lookup.
            vi.setTag(dateTextView);
        }

        // Текущая дата + position
        TextView dateTextView = (TextView) vi.getTag();
        String dateDesc = DateUtils.formatDay(DateUtils.calendarAfterDays(position).getTimeInMillis(), false);
        dateTextView.setText(dateDesc);
        return vi;
    }
}
