// Stand-in for RoundTextView (com.apg.mobile.roundtextview, served by no registry): a TextView
// drawn on a rounded rectangle of one colour. Only the members TimeButtonsLayout calls, and the
// layout constructor for list_item_step.
package com.apg.mobile.roundtextview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public RoundTextView(Context context) {
        super(context);
        setBackground(background);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(background);
    }

    public void setBgColor(int color) {
        background.setColor(color);
    }

    public void setCorner(int radius) {
        background.setCornerRadius(radius);
    }
}
