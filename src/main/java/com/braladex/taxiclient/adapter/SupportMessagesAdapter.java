/*
 * Shows a support conversation as chat balloons. The constructor creates one holder per message,
 * and each holder caches the row view built for that position. getView builds a row only on its
 * first request and returns the cached view after that. Messages of type 1 sit on the right in a
 * gray balloon with the common text colour, and every other type sits on the left in a
 * theme-coloured balloon with white text. Holders are created only once, so the message list must
 * not grow after construction. A position past the original size makes holders.get throw
 * IndexOutOfBoundsException.
 */
package com.braladex.taxiclient.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.SupportMessage;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.utils.ColorCache;
import com.braladex.taxiclient.utils.DateUtils;

import java.util.ArrayList;

public class SupportMessagesAdapter extends BaseAdapter {
    ArrayList<SupportMessage> messages;
    final Activity activity;

    /**
     * Cached row view for one message position. It is null until that position is first displayed.
     */
    class MessageHolder {
        RelativeLayout view;
    }

    /**
     * Parallel to messages: holder i belongs to message i.
     */
    ArrayList<MessageHolder> holders = new ArrayList<>();

    public SupportMessagesAdapter(Context context, ArrayList<SupportMessage> messages) {
        this.activity = (Activity) (context);
        // Sized from the message count at construction. It is not resized later.
        for (int i = 0; i < messages.size(); i++)
            holders.add(new MessageHolder());
        // The list is stored by reference, so getCount follows later changes to it while holders
        // do not.
        this.messages = messages;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is ignored. Each row's view is built once and returned unchanged after that, so
     * edits to a SupportMessage after its first display are not shown.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder = holders.get(position);
        if (holder.view != null) {
            return holder.view;
        } else {
            final SupportMessage message = messages.get(position);
            holder.view = (RelativeLayout) activity.getLayoutInflater().inflate(AppResources.LayoutIds.item_support_message, null);
            TextView timeTextView = (TextView) holder.view.findViewById(AppResources.ViewIds.timeTextView);
            TextView messageTextView = (TextView) holder.view.findViewById(AppResources.ViewIds.messageTextView);
            LinearLayout messageLayout = (LinearLayout) holder.view.findViewById(AppResources.ViewIds.messageLayout);

            timeTextView.setText(DateUtils.formatDateTime(message.createTime));
            messageTextView.setText(message.text);

            Resources resources = TaxiApp.getContext().getResources();
            // задание различных цветов карточки в зависимости от статуса
            if (message.messageType == 1) {
                holder.view.setGravity(Gravity.RIGHT);
                messageLayout.setGravity(Gravity.RIGHT);
                int textColor = resources.getColor(AppResources.ColorIds.common_text_color);
                timeTextView.setTextColor(textColor);
                messageTextView.setTextColor(textColor);
                // mutate gives this drawable its own state, so the colour filter does not tint
                // other drawables loaded from the same resource.
                Drawable d = TaxiApp.getContext().getResources().getDrawable(AppResources.DrawableIds.balloon_right).mutate();
                // MULTIPLY blends the balloon image with the colour, keeping its shading.
                d.setColorFilter(new PorterDuffColorFilter(resources.getColor(AppResources.ColorIds.gray_color), PorterDuff.Mode.MULTIPLY));
                messageLayout.setBackgroundDrawable(d);
            } else {
                holder.view.setGravity(Gravity.LEFT);
                messageLayout.setGravity(Gravity.LEFT);
                int textColor = resources.getColor(AppResources.ColorIds.white);
                timeTextView.setTextColor(textColor);
                messageTextView.setTextColor(textColor);
                Drawable d = TaxiApp.getContext().getResources().getDrawable(AppResources.DrawableIds.balloon_left).mutate();
                // Same balloon treatment, but using the cached theme colour instead of a fixed
                // resource colour.
                d.setColorFilter(new PorterDuffColorFilter(ColorCache.getColor(AppResources.ThemeColorIds.theme_color_400), PorterDuff.Mode.MULTIPLY));
                messageLayout.setBackgroundDrawable(d);
            }
            return holder.view;
        }
    }
}
