/*
 * A frame layout that the user can drag upward and let go of to dismiss. onInterceptTouchEvent
 * claims the gesture once the finger has moved up by more than the touch slop. onTouchEvent then
 * drags the view up with the finger, and on release either animates it off the top and calls the
 * delete listener, springs it back to Y 0, or replays the click it consumed when the finger barely
 * moved. One VelocityTracker, cleared on each down, supplies the fling speed for the dismiss test.
 */
package com.calrodor.android.cycletimer.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

public final class DeletableFrameLayout extends FrameLayout {

    public interface OnSwipeDeleteListener {
        void onDelete();
    }

    /**
     * When false, onTouchEvent passes every event straight to FrameLayout; onInterceptTouchEvent
     * still runs.
     */
    public boolean enabled = true;
    private final int touchSlop;
    /**
     * A single tracker is obtained at construction and reused for every gesture.
     */
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    private final int maxFlingVelocity;
    private final int minFlingVelocity;
    /**
     * Last raw position, used for per-step movement; the down position below is kept for the click
     * test on release.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private float downX = 0;
    private float downY = 0;
    private OnSwipeDeleteListener deleteListener;

    /**
     * Each constructor reads the same three scaled thresholds from ViewConfiguration for this
     * context.
     */
    public DeletableFrameLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    public DeletableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    public DeletableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    public DeletableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
    }

    private void animateDismiss() {
        // Moves Y from where it is to minus the height, which puts the view's bottom edge at the
        // parent's top.
        final ValueAnimator animator = ValueAnimator.ofFloat(getY(), -getHeight());
        animator.setInterpolator(new AccelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setY((float) animator.getAnimatedValue());
            }
        });
        // The listener is notified only when the animation ends, so the view is fully off screen
        // before onDelete runs.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (deleteListener != null) {
                    deleteListener.onDelete();
                }
            }
        });
        animator.start();
    }

    private void animateReset() {
        // Springs Y back to 0 from wherever the drag left it.
        final ValueAnimator animator = ValueAnimator.ofFloat(getY(), 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setY((float) animator.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Intercept upward (delete) swipes
     * @param ev MotionEvent
     * @return If we should intercept drag events
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = downX = ev.getRawX();
                lastTouchY = downY = ev.getRawY();
                // Clearing drops the previous gesture's samples so they cannot skew this gesture's
                // velocity.
                velocityTracker.clear();
                velocityTracker.addMovement(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // If we care about this movement, start tracking
                float deltaY = lastTouchY - ev.getRawY();
                if(deltaY > touchSlop) {
                    velocityTracker.addMovement(ev);
                    // Returning true sends the rest of the gesture to onTouchEvent instead of the
                    // child.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!enabled) {
            return super.onTouchEvent(ev);
        }

        // Every event, including DOWN and UP, is added before the velocity is computed.
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming DOWN makes the rest of the gesture arrive here when no child takes it.
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Distance of Y from 0, which is how far the drag has moved the view up.
                final int offset = (int) Math.abs(getY());
                // A unit of 1000 gives pixels per second, capped at the maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int velocity = (int) velocityTracker.getYVelocity();
                // Dismiss threshold uses integer halving: height 200 gives 100 * 0.75 = 75 px,
                // height 201 also gives 75. An upward fling (negative velocity) must exceed 25 times
                // the minimum fling velocity, measured in pixels per second and capped at the
                // maximum.
                if(offset > (getHeight()/2) * 0.75 || -velocity > minFlingVelocity * 25) {
                    animateDismiss();
                } else {
                    // A visible drag that falls short of dismissal springs back; a drag within the
                    // slop goes on to the click test.
                    if(offset > touchSlop) {
                        animateReset();

                    // If the user took their finger off the screen without moving it much from
                    // where it went down, send the click that we consumed; a cancel sends none
                    } else if(ev.getAction() == MotionEvent.ACTION_UP &&
                            Math.abs(downX - ev.getRawX()) < touchSlop &&
                            Math.abs(downY - ev.getRawY()) < touchSlop) {
                        this.performClick();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                final float offsetY = lastTouchY - ev.getRawY();
                // Only upward steps move the view, and only while it is less than half its height
                // from 0; with height 200, Y at -90 and a 30 px step gives -120, after which
                // further steps are ignored.
                if(offsetY > 0 && Math.abs(getY()) < getHeight()/2) {
                    setY(getY() - offsetY);
                }
                // The last position is updated on every move, so offsetY is per step. At UP, the
                // click test compares against the DOWN point.
                lastTouchX = ev.getRawX();
                lastTouchY = ev.getRawY();
                break;
        }
        // UP, CANCEL and MOVE end by returning FrameLayout's own result.
        return super.onTouchEvent(ev);
    }

    public void setTouchCallback(OnSwipeDeleteListener listener) {
        // May be null; the dismiss animation then ends without any callback.
        deleteListener = listener;
    }
}
