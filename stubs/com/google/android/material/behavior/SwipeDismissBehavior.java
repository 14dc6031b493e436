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
    public final ViewDragHelper viewDragHelper;
    /** True while the callback asks the parent not to intercept touch events. */
    public boolean requestingDisallowInterceptTouchEvent;
    /** Swipe direction mode: 0 toward the end side only, 1 toward the start side only, 2 either. */
    public int swipeDirection = 2;
    /** Fractions of the view width where the fade starts and ends. */
    public float alphaStartSwipeDistance = 0.0f;
    public float alphaEndSwipeDistance = 0.5f;
    public OnDismissListener listener;

    public SwipeDismissBehavior(ViewGroup parent) {
        this.viewDragHelper = ViewDragHelper.create(parent, new SwipeDismissDragCallback(this));
    }

    /** Whether the view may be swiped; every child may be unless a subclass says otherwise. */
    public boolean canSwipeDismissView(View view) {
        return true;
    }

    /** For the parent's onInterceptTouchEvent: true once a drag has started. */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return viewDragHelper.shouldInterceptTouchEvent(event);
    }

    /** For the parent's onTouchEvent (or an OnTouchListener on it). */
    public boolean onTouchEvent(MotionEvent event) {
        viewDragHelper.processTouchEvent(event);
        return true;
    }
}
