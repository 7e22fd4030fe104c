/*
 * A FlexboxLayout whose children are treated as an ordered list of steps. Steps added through
 * addStep can get a click handler that first calls an optional step click listener and then opens
 * a popup menu. The chosen menu item is reported with the step's child index. setStep tracks one
 * current step and tells a state listener which index became active and which stopped being
 * active.
 */
package com.calrodor.android.cycletimer.view.custom_view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class StepFlexboxLayout extends FlexboxLayout {

    /**
     * A value of -1 means no menu; addStep checks this at the time each step is added.
     */
    private int menuResId = -1;
    private OnStepMenuItemClickListener menuItemListener;
    private View.OnClickListener stepClickListener;
    private OnStepStateChangeListener stepStateListener;
    /**
     * A value of -1 means no step is active yet, so setStep sends no deactivation for it.
     */
    private int currentStep = -1;

    public StepFlexboxLayout(Context context) {
        super(context);
        init();
    }

    public StepFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepFlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    public View getStepView(int index) {
        // The index follows FlexboxLayout's reordered (display) order, not plain insertion order;
        // an empty layout gives null.
        return getChildCount() == 0 ? null : getReorderedChildAt(index);
    }

    public void setStepMenu(int menuResId, OnStepMenuItemClickListener menuItemListener) {
        this.menuResId = menuResId;
        this.menuItemListener = menuItemListener;
    }

    public void addStep(View step) {
        // An index of -1 makes addView append the step at the end.
        addStep(step, -1);
    }

    public void addStep(View step, int index) {
        addStep(step, index, generateDefaultLayoutParams());
    }

    public void addStep(View step, int index, ViewGroup.LayoutParams params) {
        // The handler is attached only if a menu was set before this call. Steps added earlier get
        // no handler, so the step click listener never fires for them either.
        if (menuResId != -1 && menuItemListener != null) {
            step.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (stepClickListener != null) {
                        stepClickListener.onClick(v);
                    }

                    // render the menu
                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(menuResId, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The index is looked up when the item is clicked, so it reflects the
                            // step's current child position, not its position when it was added.
                            return menuItemListener.onStepMenuItemClick(indexOfChild(v), item.getItemId());
                        }
                    });
                    popupMenu.show();
                }
            });
        }
        addView(step, index, params);
    }

    public void removeStep(View step) {
        if (step != null)
            removeView(step);
    }

    public List<View> getAllViews() {
        List<View> views = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i != childCount; i++)
            views.add(getReorderedChildAt(i));
        return views;
    }

    public void setOnStepClickListener(View.OnClickListener stepClickListener) {
        this.stepClickListener = stepClickListener;
    }

    public interface OnStepMenuItemClickListener {
        boolean onStepMenuItemClick(int stepIndex, int stepMenuItemId);
    }

    public interface OnStepStateChangeListener {
        void onStepStateChange(int index, boolean active);
    }

    public void setOnStepStateChangeListener(OnStepStateChangeListener stepStateListener) {
        this.stepStateListener = stepStateListener;
    }
    
    public void setStep(int index) {
        // Example: with current step 2, setStep(5) reports (5, true), then (2, false), and stores
        // 5. Repeating setStep(5) does nothing. With no listener set, currentStep is not updated.
        if (stepStateListener != null && index != currentStep) {
            stepStateListener.onStepStateChange(index, true);
            if (currentStep != -1)
                stepStateListener.onStepStateChange(currentStep, false);
            currentStep = index;
        }
    }
}
