/*
 * Animates a Conductor screen change as a circular reveal centred on an anchor view: pushing grows
 * the incoming view from the centre, popping shrinks the outgoing view back into it. The centre is
 * fixed at construction or restored from a Bundle, and is saved with the handler so it survives
 * recreation.
 */
package com.jalberix.wiatag.ui.send.transition;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CircularRevealChangeHandler extends AnimatorChangeHandler {

    private int centerX, centerY;

    /**
     * Leaves the centre at (0, 0) until restoreFromBundle(Bundle) supplies one.
     */
    public CircularRevealChangeHandler() {
        super();
    }

    public CircularRevealChangeHandler(View anchorView, View container, boolean removesFromViewOnPush) {
        this(anchorView, container, -1, removesFromViewOnPush);
    }

    public CircularRevealChangeHandler(View anchorView, View container, long animationDuration, boolean removesFromViewOnPush) {
        super(animationDuration, removesFromViewOnPush);

        int[] anchorLoc = new int[2];
        anchorView.getLocationInWindow(anchorLoc);

        int[] containerLoc = new int[2];
        container.getLocationInWindow(containerLoc);

        // Both locations are in window coordinates, so their difference is the anchor's offset
        // inside the container. Example: anchor at (100, 300) sized 40 by 40, container at (0,
        // 200): centre (120, 120).
        int offsetX = anchorLoc[0] - containerLoc[0];
        int offsetY = anchorLoc[1] - containerLoc[1];
        centerX = offsetX + anchorView.getWidth() / 2;
        centerY = offsetY + anchorView.getHeight() / 2;
    }

    @Override
    protected void resetFromView(View changeView) {
    }

    @Override
    protected Animator getAnimator(final ViewGroup container, final View from, final View to, boolean isPush, boolean toAddedToContainer) {
        // The radius is the distance from the centre to the container's top-left corner; with
        // centre (120, 160) it is 200.
        float radius = (float) Math.hypot(centerX, centerY);
        if (isPush && to != null) {
            return ViewAnimationUtils.createCircularReveal(to, centerX, centerY, 0, radius);
        } else if (!isPush && from != null) {
            return ViewAnimationUtils.createCircularReveal(from, centerX, centerY, radius, 0);
        }
        // Returns null when the view to animate is missing.
        return null;
    }

    @Override
    public void saveToBundle(Bundle bundle) {
        super.saveToBundle(bundle);
        // The keys must match the ones restoreFromBundle reads back below.
        bundle.putInt("CircularRevealChangeHandler.cx", centerX);
        bundle.putInt("CircularRevealChangeHandler.cy", centerY);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        centerX = bundle.getInt("CircularRevealChangeHandler.cx");
        centerY = bundle.getInt("CircularRevealChangeHandler.cy");
    }
}
