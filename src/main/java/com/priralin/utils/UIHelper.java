/*
 * Animates views in and out with ViewPropertyAnimator and a decelerating curve. On end, each
 * listener writes the final alpha, scale and visibility directly.
 */
package com.priralin.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class UIHelper {
    public static void fadeInWithZoom(final View view){
        // Starts at 80% size and grows to full size over 200 ms while alpha rises from its current
        // value to 1.
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setAlpha(1f);
                view.setScaleX(1f);
                view.setScaleY(1f);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Alpha rises from its current value to 1 over 400 ms.
     */
    public static void fadeIn(final View view){
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(400).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setAlpha(1f);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void fadeOut(final View view){
        // The view stays visible while it fades over 400 ms and becomes GONE only at the end.
        view.animate().alpha(0f).setDuration(400).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setAlpha(0f);
                view.setVisibility(View.GONE);
            }
        });
    }
}
