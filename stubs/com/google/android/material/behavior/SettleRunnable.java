// Stand-in for the settle runnable of Material's SwipeDismissBehavior (see that stand-in).
package com.google.android.material.behavior;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Moves a released view on each animation frame until it settles, then reports a dismissal. */
public final class SettleRunnable implements Runnable {
    private final SwipeDismissBehavior behavior;
    private final View view;
    private final boolean dismiss;

    public SettleRunnable(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        if (behavior.viewDragHelper.continueSettling(true)) {
            ViewCompat.postOnAnimation(view, this);
        } else if (dismiss && behavior.listener != null) {
            behavior.listener.onDismiss(view);
        }
    }
}
