/*
 * Uses the circular reveal on Lollipop and later, and a cross-fade on older versions, where
 * ViewAnimationUtils.createCircularReveal does not exist.
 */
package com.jalberix.wiatag.ui.send.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class RevealFadeChangeHandler extends CircularRevealChangeHandler {

    public RevealFadeChangeHandler() {
        super();
    }

    public RevealFadeChangeHandler(View anchorView, View container,
                                   boolean removesFromViewOnPush) {
        super(anchorView, container, removesFromViewOnPush);
    }

    @Override
    protected Animator getAnimator(final ViewGroup container, final View from, final View to, boolean isPush, boolean toAddedToContainer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.getAnimator(container, from, to, isPush, toAddedToContainer);
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            if (to != null) {
                // A view just added to the container fades in from fully transparent; an existing
                // one starts from its current alpha.
                float startAlpha = toAddedToContainer ? 0 : to.getAlpha();
                animatorSet.play(ObjectAnimator.ofFloat(to, View.ALPHA, startAlpha, 1));
            }

            if (from != null) {
                // Both play calls add animators with no ordering between them, so the fade-out
                // runs alongside the fade-in.
                animatorSet.play(ObjectAnimator.ofFloat(from, View.ALPHA, 0));
            }

            return animatorSet;
        }
    }
}
