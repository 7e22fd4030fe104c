package com.calrodor.android.cycletimer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apg.mobile.roundtextview.RoundTextView;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerNote;
import com.calrodor.android.cycletimer.timer.TimerUtils;
import com.calrodor.android.cyclealarm.R;

/**
 * A horizontal layout holding a disclosure arrow and up to two rounded buttons
 * bound to a {@link TimerNote}.
 *
 * We use wrap_content as the only LayoutParams value for child views.
 */
public class TimeButtonsLayout extends LinearLayout {
    /**
     * Set only by setAdvancedNode. setTime and setOptionalButton dereference it, so it must be set
     * before either is called.
     */
    private TimerNote advancedNode;
    private RoundTextView firstButton, secondButton;

    // Pre calculated button spacing
    private final int unitSpacing   = dpToPx(1);
    private final int smallSpacing  = dpToPx(4);
    private final int largeSpacing  = dpToPx(8);

    public TimeButtonsLayout(Context context) {
        super(context);
        // -1 stands for no style; init ignores attrs and both style arguments.
        init(context, null, -1, -1);
    }

    /**
     * Converter to pixels.
     * @param dipValue DIP
     * @return Pixels
     */
    private int dpToPx(int dipValue) {
        // Rounds to the nearest pixel: 1 dp at density 1.5 is 1.5 + .5 = 2 px, and 8 dp is 12.5,
        // which becomes 12 px.
        return (int) (dipValue * AppUtils.getDensity(getContext()) + .5f);
    }

    /**
     * Helper to create and add a button to the layout.
     * @param text The text label for this button.
     * @param index The index inside the layout to add this button at.
     * @return The newly created button that has been added to the layout tree.
     */
    private RoundTextView createButton(String text, int index,
                                       OnClickListener onClickListener) {
        Context context = getContext();

        // Create the round text view
        RoundTextView button = new RoundTextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Margins on left / top / bottom; a wider left margin when only the arrow is present
        params.setMargins(hasSingleChild() ? smallSpacing : unitSpacing, smallSpacing, 0, smallSpacing);

        // Set an elevation on this button
        if (AppUtils.isLollipopOrLater()) {
            // Elevation is given in pixels and exists only from Lollipop on.
            button.setElevation(smallSpacing);
        }

        // Padding on each side
        button.setPadding(largeSpacing, largeSpacing, largeSpacing, largeSpacing);
        button.setTextColor(Color.WHITE);
        button.setText(text);
        button.setOnClickListener(onClickListener);
        // R here is the imported app R; the colour comes from the current theme.
        button.setBgColor(AppUtils.getThemeColor(context, R.attr.colorPrimaryDark));

        // The "corner" radial of the rounded rect
        button.setCorner(largeSpacing);
        // Child order ends up first button, second button, arrow: the first goes at index 0 ahead
        // of the arrow, and the second at index 1 between them.
        addView(button, index, params);
        return button;
    }

    // Sets up the orientation and adds the disclosure arrow
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Create out disclosure arrow
        ImageView itemArrow = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemArrow.setTag("ARROW_TAG");
        itemArrow.setImageResource(com.calrodor.android.cyclealarm.R.drawable.ic_arrow_24dp);
        itemArrow.setContentDescription(getContext().getString(
                com.calrodor.android.cyclealarm.R.string.a11y_detail_arrow));
        // The arrow is always the first child, so a child count of 1 means only the arrow is
        // present.
        addView(itemArrow, params);
    }

    /**
     * Helper to bind diffs to a button view.
     * @param button A RoundTextView to bind to.
     * @param text The text to display in the button.
     * @param onClickListener The callback to use when clicking on this button.
     */
    private static void bindButton(RoundTextView button, String text,
                            View.OnClickListener onClickListener) {
        button.setText(text);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Checks if the View has only one child.
     * @return true if there is a single child view.
     */
    private boolean hasSingleChild() {
        return getChildCount() == 1;
    }

    /**
     * Set the first button of a time button pair to have a particular label and click callback.
     * @param timerNoteId The time that will be drawn on the pair.
     * @param onClickListener The OnClickListener that will be notified when this button is pressed.
     */
    public void setTime(long timerNoteId, OnClickListener onClickListener) {
        // The same long is both the note id and the duration shown on the button.
        advancedNode.setId(timerNoteId);
        final String statusText = TimerUtils.formatDuration(timerNoteId);
        // The first button is created once, then only rebound.
        if(firstButton == null) {
            firstButton = createButton(statusText, 0, onClickListener);
        } else {
            bindButton(firstButton, statusText, onClickListener);
        }
    }

    /**
     * Get the TimerNote bound to this layout.
     * @return The bound TimerNote.
     */
    public TimerNote getAdvancedNode() {
        return advancedNode;
    }

    public void setAdvancedNode(TimerNote advancedNode, View.OnClickListener... onClickListeners) {
        // Any listener count other than exactly two leaves both the node and the buttons
        // unchanged.
        if(onClickListeners.length == 2) {
            this.advancedNode = advancedNode;
            setTime(advancedNode.getId(), onClickListeners[0]);
            setOptionalButton(advancedNode.getText(), onClickListeners[1]);
        }
    }

    /**
     * Set the second button of a time button pair.
     * If the note is blank, the second button is removed.
     * @param text The text to set for the second button.
     * @param onClickListener The click callback.
     */
    public void setOptionalButton(String text, OnClickListener onClickListener) {
        advancedNode.setText(text);

        // A blank note removes the second button; the next non-blank text creates a new one.
        if(!advancedNode.isBlank()) {
            if(secondButton == null) {
                secondButton = createButton(text, 1, onClickListener);
            } else {
                bindButton(secondButton, text, onClickListener);
            }
        } else {
            if(secondButton != null) {
                removeView(secondButton);
                secondButton = null;
            }
        }
    }

    /**
     * Sets the background color of the buttons.
     * @param color The new color to set.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Recolours only the buttons; the layout's own background is left untouched.
        if(firstButton != null) {
            firstButton.setBgColor(color);
        }

        if(secondButton != null) {
            secondButton.setBgColor(color);
        }
    }
}
