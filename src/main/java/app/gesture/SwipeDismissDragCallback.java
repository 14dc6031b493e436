package app.gesture;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SettleRunnable;
import com.google.android.material.behavior.SwipeDismissBehavior;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Drag callback of a {@link SwipeDismissBehavior}: fades the dragged view and, on release, settles it
 * either back in place or off to one side.
 */
public final class SwipeDismissDragCallback extends ViewDragHelper.Callback {
    /** Pointer that may capture the view; -1 allows any pointer. */
    public int activePointerId;
    public final SwipeDismissBehavior swipeBehavior;
    /** Left edge of the view when it was captured. */
    public int initialLeft;

    public SwipeDismissDragCallback(SwipeDismissBehavior swipeDismissBehavior) {
        this.swipeBehavior = swipeDismissBehavior;
        // A value of -1 means no pointer holds the view. It is reset on every release.
        this.activePointerId = ViewDragHelper.INVALID_POINTER;
    }

    @Override
    public final void onViewDragStateChanged(int state) {
    }

    @Override
    public final void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
        float width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
        // Both fractions are of the view width. The view is fully opaque up to startFraction and
        // fully transparent from endFraction onward.
        float startFraction = swipeDismissBehavior.alphaStartSwipeDistance;
        float endFraction = swipeDismissBehavior.alphaEndSwipeDistance;
        float distance = Math.abs(left - this.initialLeft);
        if (distance <= width * startFraction) {
            view.setAlpha(1.0f);
        } else if (distance >= width * endFraction) {
            view.setAlpha(0.0f);
        } else {
            // Alpha falls linearly between the two bounds. For example, with width 200,
            // startFraction 0.1 and endFraction 0.6, a distance of 70 gives 1 - (70-20)/(120-20) = 0.5.
            view.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((distance - (width * startFraction)) / ((endFraction * width) - (width * startFraction)))), 1.0f));
        }
    }

    @Override
    public final void onViewReleased(View view, float xVelocity, float yVelocity) {
        boolean dismiss;
        int target;
        this.activePointerId = ViewDragHelper.INVALID_POINTER;
        int width = view.getWidth();
        SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
        // After a fling, mode 2 dismisses in either direction. Mode 0 dismisses only toward the
        // end side and mode 1 only toward the start side, both mirrored for right-to-left layouts.
        if (xVelocity != 0.0f) {
            boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int direction = swipeDismissBehavior.swipeDirection;
            if (direction == 2) {
                dismiss = true;
            } else if (direction == 0) {
                if (isRtl) {
                    dismiss = xVelocity < 0.0f;
                } else {
                    dismiss = xVelocity > 0.0f;
                }
            } else if (direction == 1) {
                if (isRtl) {
                    dismiss = xVelocity > 0.0f;
                } else {
                    dismiss = xVelocity < 0.0f;
                }
            } else {
                dismiss = false;
            }
        } else {
            // Without velocity, the view is dismissed once it has been dragged at least half its
            // width. For example, width 300 needs 150 px.
            int offset = view.getLeft() - this.initialLeft;
            dismiss = Math.abs(offset) >= Math.round(view.getWidth() * 0.5f);
        }
        if (dismiss) {
            // The view settles one full width off toward the side it was flung or dragged. A
            // leftward position counts even when velocity is zero.
            target = (xVelocity < 0.0f || view.getLeft() < this.initialLeft) ? this.initialLeft - width : this.initialLeft + width;
        } else {
            target = this.initialLeft;
        }
        if (swipeDismissBehavior.viewDragHelper.settleCapturedViewAt(target, view.getTop())) {
            ViewCompat.postOnAnimation(view, new SettleRunnable(swipeDismissBehavior, view, dismiss));
        } else if (dismiss && swipeDismissBehavior.listener != null) {
            // Released already at its target (a drag capped at one full width): nothing to settle.
            swipeDismissBehavior.listener.onDismiss(view);
        }
    }

    @Override
    public final boolean tryCaptureView(View view, int pointerId) {
        int current = this.activePointerId;
        // A view that is already held cannot be taken by another pointer, and canSwipeDismissView
        // must also accept the view.
        return (current == ViewDragHelper.INVALID_POINTER || current == pointerId) && this.swipeBehavior.canSwipeDismissView(view);
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int left, int dx) {
        boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int direction = this.swipeBehavior.swipeDirection;
        // Mode 0 allows only moves toward the end side and mode 1 only toward the start side;
        // other modes allow both. Each direction is capped at one width from the start.
        int min = direction != 0 ? direction != 1 ? this.initialLeft - view.getWidth() : isRtl ? this.initialLeft : this.initialLeft - view.getWidth() : isRtl ? this.initialLeft - view.getWidth() : this.initialLeft;
        int max = direction != 0 ? direction != 1 ? this.initialLeft + view.getWidth() : isRtl ? this.initialLeft + view.getWidth() : this.initialLeft : isRtl ? this.initialLeft : this.initialLeft + view.getWidth();
        return Math.min(Math.max(min, left), max);
    }

    @Override
    public final int clampViewPositionVertical(View view, int top, int dy) {
        // The vertical position is pinned, so only horizontal drags move the view.
        return view.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View view) {
        return view.getWidth();
    }

    @Override
    public final void onViewCaptured(View view, int pointerId) {
        this.activePointerId = pointerId;
        this.initialLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            SwipeDismissBehavior swipeDismissBehavior = this.swipeBehavior;
            // requestingDisallowInterceptTouchEvent is true only while the parent request is
            // running.
            swipeDismissBehavior.requestingDisallowInterceptTouchEvent = true;
            parent.requestDisallowInterceptTouchEvent(true);
            swipeDismissBehavior.requestingDisallowInterceptTouchEvent = false;
        }
    }
}
