/*
 * Small helpers for selection and visibility. updateSet adds or removes a string according to a
 * flag. animateScale grows or shrinks a view and switches its visibility at the matching end of
 * the animation.
 */
package com.jalberix.picker.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import com.jalberix.utils.setViewsVisible

fun MutableSet<String>.updateSet(value: String, selected: Boolean) {
    if (selected) {
        add(value)
    } else {
        remove(value)
    }
}

fun animateScale(v: View, visible: Boolean) {
    val from = if (visible) 0f else 1f
    val to = if (visible) 1f else 0f
    val animX = ObjectAnimator.ofFloat(v, "scaleX", from, to)
    val animY = ObjectAnimator.ofFloat(v, "scaleY", from, to)
    // No animation runs when the view already has the requested visibility, for example when asked
    // to show a VISIBLE view.
    if ((v.visibility == View.VISIBLE) == visible) {
        return
    }
    val animatorSet = AnimatorSet()
    animatorSet.playTogether(animX, animY)
    animatorSet.interpolator = if (visible) OvershootInterpolator() else AccelerateInterpolator()
    animatorSet.duration = if (visible) 300 else 200
    // The view is made visible before growing starts and hidden only after shrinking ends, so the
    // scale change can be seen in both directions.
    animatorSet.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    if (visible) {
                        setViewsVisible(visible, v)
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!visible) {
                        setViewsVisible(visible, v)
                    }
                }
            })
    animatorSet.start()
}
