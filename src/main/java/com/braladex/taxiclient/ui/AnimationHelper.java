/*
 * Plays the shake_error animation from AppResources on a view, loading it through the context
 * returned by TaxiApp.getContext().
 */
package com.braladex.taxiclient.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.braladex.taxiclient.model.AppResources;
import com.braladex.taxiclient.model.TaxiApp;

public class AnimationHelper {
    public static void shakeView(View view) {
        Animation shake = AnimationUtils.loadAnimation(TaxiApp.getContext(), AppResources.anim.shake_error);
        view.startAnimation(shake);
    }
}
