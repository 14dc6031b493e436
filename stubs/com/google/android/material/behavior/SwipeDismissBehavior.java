// Stand-in for Material's SwipeDismissBehavior: the real Material has none of the members that
// app.gesture.SwipeDismissDragCallback reads, so this plain class carries them.
package com.google.android.material.behavior;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

import app.gesture.SwipeDismissDragCallback;

/** Lets the children of one parent be swiped away sideways; feed it the parent's touch events. */
public class SwipeDismissBehavior {
    /** Told when a view has settled off to one side. */
    public interface OnDismissListener {
        void onDismiss(View view);
    }

    /** Drag helper over the parent, driven by a {@link SwipeDismissDragCallback}. */
    public final ViewDragHelper a;
    /** True while the callback asks the parent not to intercept touch events. */
    public boolean c;
    /** Swipe direction mode: 0 toward the end side only, 1 toward the start side only, 2 either. */
    public int d = 2;
    /** Fractions of the view width where the fade starts (e) and ends (f). */
    public float e = 0.0f;
    public float f = 0.5f;
    public OnDismissListener listener;

    public SwipeDismissBehavior(ViewGroup parent) {
        this.a = ViewDragHelper.create(parent, new SwipeDismissDragCallback(this));
    }

    /** Whether the view may be swiped; every child may be unless a subclass says otherwise. */
    public boolean s(View view) {
        return true;
    }

    /** For the parent's onInterceptTouchEvent: true once a drag has started. */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return a.shouldInterceptTouchEvent(event);
    }

    /** For the parent's onTouchEvent (or an OnTouchListener on it). */
    public boolean onTouchEvent(MotionEvent event) {
        a.processTouchEvent(event);
        return true;
    }
}
