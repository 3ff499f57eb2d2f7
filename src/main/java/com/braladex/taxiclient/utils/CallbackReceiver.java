/*
 * Wraps a Runnable as a ResultReceiver that runs it when any result arrives; the code and data are
 * ignored.
 */
package com.braladex.taxiclient.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

class CallbackReceiver extends ResultReceiver {
    Runnable callback;

    public CallbackReceiver(Runnable callback) {
        // new Handler() binds to the creating thread's Looper, so the callback runs on that
        // thread.
        super(new Handler());
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        callback.run();
    }
}
