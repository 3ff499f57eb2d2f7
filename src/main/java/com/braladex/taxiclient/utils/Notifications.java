/*
 * Shows a status-bar notification with the app name as title and sResponse as text, which opens
 * MainActivity when tapped. cancelAll removes all of the app's notifications. Every call to show
 * posts under the same id 11, so a new message replaces the previous one instead of stacking up.
 * Vibration is added only when the preference enables it.
 */
package com.braladex.taxiclient.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.braladex.taxiclient.activities.MainActivity;
import com.braladex.taxiclient.model.AppPrefs;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;

public class Notifications {
    private static int notifyNewOrderId = 11;

    public static void show(Context context, String sResponse) {
        NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchActivity = new Intent(context, MainActivity.class);
        // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP removes activities above
        // an existing MainActivity so that one is brought forward.
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its intent
        // updated on each call.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.ic_launcher);
        NotificationCompat.Builder notifyBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(AppResources.StringIds.app_name))
                        .setContentText(sResponse)
                        .setSmallIcon(AppResources.DrawableIds.notification_small)
                        .setColor(0xFFEF6C00)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

        if (AppPrefs.isVibrateEnabled()) {
            // The first value is the delay before starting, then on and off alternate: wait 1 s,
            // vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
            long[] pattern = {1000, 1000, 1000, 1000, 1000};
            notifyBuilder.setVibrate(pattern);
        }
        Notification notification = notifyBuilder.build();
        nM.notify(notifyNewOrderId, notification);
    }

    public static void cancelAll() {
        // Uses the application context, so it needs no Activity or Context argument.
        NotificationManager nM = (NotificationManager) TaxiApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nM.cancelAll();
    }
}
