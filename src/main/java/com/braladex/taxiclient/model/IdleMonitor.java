/*
 * Resets the app after a stretch with no resumed activity and no current order. start schedules a
 * timer that first fires after idleTimeout and then every 2000 ms. Each tick posts message 1 to a
 * Handler, so checkIdle runs on the handler's thread rather than the timer thread. stop cancels
 * the timer. checkIdle stamps when idleness began and calls TaxiApp.reset once idleTimeout has
 * passed since that stamp.
 */
package com.braladex.taxiclient.model;

import android.os.Handler;
import android.os.Message;

import com.braladex.util.AppLog;

import java.util.Timer;
import java.util.TimerTask;

public class IdleMonitor {
    Timer timer = null;

    /**
     * 0 means not idle; otherwise the time in ms when idleness was first seen.
     */
    long idleSince = 0;

    private final int idleTimeout = 60000;

    public IdleMonitor()
    {

    }

    public void start()
    {
        // A second start while running does nothing, so only one timer ever runs.
        if (timer == null)
        {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run()
                {
                    Message m = handler.obtainMessage(1);
                    handler.sendMessage(m);
                }
            };
            timer.schedule(task, idleTimeout, 2000);
        }
    }

    public void stop()
    {
        if (timer != null) timer.cancel();
        timer = null;
    }

    private void checkIdle()
    {
        try
        {
            if (TaxiApp.isActivityResumed() || TaxiApp.orderSession.getCurrentOrder() != null)
            {
                idleSince = 0;
            }
            else
            {
                // The first idle tick only stamps the time, and the reset needs a later tick.
                // Example: with no activity from start, the stamp is taken at 60 s and the reset
                // happens at the 120 s tick.
                if (idleSince == 0)
                {
                    idleSince = System.currentTimeMillis();
                }
                else
                {
                    if (System.currentTimeMillis() - idleSince >= idleTimeout)
                    {
                        TaxiApp.reset();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.logException(ex);
        }
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructed this monitor.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            try
            {
                switch (msg.what) {
                    case 1:
                        checkIdle();
                        break;
                }
            }
            catch (Exception ex)
            {
                AppLog.logException(ex);
            }
        }
    };
}
