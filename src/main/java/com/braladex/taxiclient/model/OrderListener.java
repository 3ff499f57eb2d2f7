/*
 * Receives OrderSession's numbered steps, each successful response, and failures as ErrorInfo.
 */
package com.braladex.taxiclient.model;

import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ErrorInfo;

public interface OrderListener
{
    void onStep(int step);
    void onMessage(CommandResponse cr);
    void onEvent(ErrorInfo error);
}
