/*
 * Repeats an alert, made of a sound, an optional shake of the given view and optional vibration, 5
 * s after start and then every 2 s until stop. The Timer runs on a background thread and only
 * posts message 1 to the Handler. The Handler was created with the object, so alert runs on that
 * thread and can touch the view.
 */
package com.braladex.taxiclient.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;

import com.braladex.taxiclient.model.AppPrefs;
import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;
import com.braladex.taxiclient.ui.AnimationHelper;
import com.braladex.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class ReminderTimer {
    Timer timer = null;
    private View view;

    public ReminderTimer(View view) {
        this.view = view;
    }

    public void start() {
        // While a timer exists, start does nothing, so repeated calls never schedule a second
        // task.
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage(1);
                    handler.sendMessage(msg);
                }
            };
            timer.schedule(task, 5000, 2000);
        }
    }

    public void stop() {
        // cancel drops future runs. A message already posted to the handler can still cause one
        // more alert. After stop, start can begin again.
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is acted on; any other message is ignored.
            switch (msg.what) {
                case 1:
                    alert();
                    break;
            }
        }
    };

    public void alert() {
        // Failures in sound, animation or vibration are logged and do not propagate out of the
        // Handler.
        try {
            TaxiApp.playSound(AppResources.RawResources.bip_bip);
            if (view != null)
                AnimationHelper.shakeView(view);
            if (AppPrefs.isVibrateEnabled()) {
                Vibrator v = (Vibrator) TaxiApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
