package com.calrodor.android.cycletimer.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper around {@link FlexboxLayout}, which manages arbitrary views as
 * progress "steps".
 */
public class StepLayout extends FlexboxLayout {
    private OnStepStateChangeListener mStepStateChangeListener;
    /**
     * -1 means no step is selected; removeAllViews resets it to -1.
     */
    private int lastSelectedIndex = -1;

    public StepLayout(Context context) {
        super(context);
    }

    public StepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StepLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Add a step to the end of the menu.
     * @param view The view to associate with the step.
     */
    public void addStep(View view) {
        // Index -1 appends at the end, as ViewGroup.addView does.
        addStep(view, -1);
    }

    /**
     * Add a step at an index.
     * @param view The view to associate with the step.
     * @param index The index to add the step at.
     */
    public void addStep(@NonNull View view, int index) {
        addStep(view, index, generateDefaultLayoutParams());
    }

    /**
     * Add a step at an index.
     * @param view The view to associate with the step.
     * @param index The index to add the step at.
     * @param layoutParams The layout parameters for this step.
     */
    public void addStep(@NonNull View view, int index, @Nullable ViewGroup.LayoutParams layoutParams) {
        addView(view, index, layoutParams);
    }

    /**
     * Get all of the steps.
     * @return The current list of steps.
     */
    @NonNull
    public List<View> getAllViews() {
        List<View> result = new ArrayList<>();
        int childCount = getChildCount();

        // Uses FlexboxLayout's reordered order, so indices here follow layout order, not insertion
        // order.
        for(int i = 0; i != childCount; ++ i) {
            result.add(getReorderedChildAt(i));
        }

        return result;
    }

    /**
     * Get a step View by its index.
     * @param index The index to query.
     * @return The View at the index or null if there are no items.
     */
    @Nullable
    public View getViewAt(int index) {
        // Only the empty case is answered here; other indices are passed through unchecked.
        if(getChildCount() == 0) {
            return null;
        }

        return getReorderedChildAt(index);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        lastSelectedIndex = -1;
    }

    /**
     * Remove the passed View from the step list.
     * @param view The View to remove.
     */
    public void removeThisView(@Nullable View view) {
        if(view != null) {
            removeView(view);
        }
    }

    /**
     * Set a listener for step progress.
     * @param listener The {@link OnStepStateChangeListener} that will be notified on
     *                 the progress.
     */
    public void setOnStepStateChangeListener(@Nullable OnStepStateChangeListener listener) {
        mStepStateChangeListener = listener;
    }

    /**
     * Set the step indicator to a particular position.
     * @param stepIndex The step to put the indicator at.
     */
    public void setStep(int stepIndex) {
        // With no listener the selection is not recorded, so a listener set later gets no deselect
        // for earlier steps.
        if(mStepStateChangeListener == null) {
            return;
        }

        // Repeating the current index sends nothing. The new step is reported selected before the
        // old one is reported deselected.
        if(stepIndex != lastSelectedIndex) {
            // Notify the listener that this step is selected
            mStepStateChangeListener.onStepStateChanged(stepIndex, true);

            // Notify the listener that the previous step is not
            if(lastSelectedIndex != -1) {
                mStepStateChangeListener.onStepStateChanged(lastSelectedIndex, false);
            }
            lastSelectedIndex = stepIndex;
        }
    }

    /**
     * Determine which child view this view is in.
     * @param view The View to search for.
     * @return The index of the child View or -1 if it is not in a direct decedent.
     */
    public int viewInWhichChild(@NonNull View view) {
        // Only direct children of each step are searched, not deeper descendants. The result is in
        // reordered layout order.
        List<View> steps = getAllViews();
        int count = steps.size();
        for(int i = 0; i < count; i++) {
            View child = steps.get(i);
            if(child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                if(viewGroup.indexOfChild(view) != -1) {
                    return i;
                }
            }
        }

        return -1;
    }

    public interface OnStepStateChangeListener {
        /**
         * i is the step index as used by setStep.
         */
        void onStepStateChanged(int i, boolean isSelected);
    }
}
