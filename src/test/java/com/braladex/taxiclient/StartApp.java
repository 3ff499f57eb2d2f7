/*
 * Connects AppHost and launches MainActivity under Robolectric. It then prints the action bar
 * title and the text of every visible, non-empty TextView under the content view to standard
 * output, and stops the host.
 */
package com.braladex.taxiclient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braladex.taxiclient.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: connects the app to the dispatch-server replacement, launches it under Robolectric
 * and prints what its screen shows. Run it with the README's start command; the plain test
 * command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.connect();
        MainActivity activity = AppHost.start().get();
        AppHost.waitFor(() -> true);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        print(activity.findViewById(android.R.id.content));
        AppHost.stop();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE returns before the ViewGroup
     * descent, so its whole subtree is skipped, including children that are visible themselves.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button and EditText are TextView subclasses in Android, so their text is printed too;
        // text lines are indented under the title's "== " line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
