/*
 * Keeps, in arrival order, every step number, server message and error passed to the OrderListener
 * callbacks, so a test can assert on them afterwards; count() tallies the kept messages by command
 * name.
 */
package com.braladex.taxiclient;

import com.braladex.taxiclient.model.OrderListener;
import com.braladex.taxiclient.network.CommandResponse;
import com.braladex.taxiclient.network.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/** An OrderListener that keeps what OrderSession tells it. */
public class Recorder implements OrderListener {

    public final List<Integer> steps = new ArrayList<>();
    public final List<CommandResponse> messages = new ArrayList<>();
    public final List<String> failures = new ArrayList<>();

    @Override
    public void onStep(int step) {
        steps.add(step);
    }

    @Override
    public void onMessage(CommandResponse cr) {
        messages.add(cr);
    }

    @Override
    public void onEvent(ErrorInfo error) {
        // Errors are kept as plain text, the code, a colon and a space, then the text, so a test
        // compares them as strings.
        failures.add(error.code + ": " + error.text);
    }

    public int count(String command) {
        int n = 0;
        for (CommandResponse r : messages)
            if (r.getCommand().equals(command)) n++;
        return n;
    }
}
