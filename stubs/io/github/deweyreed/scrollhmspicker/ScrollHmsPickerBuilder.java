// Stand-in for ScrollHmsPickerBuilder (io.github.deweyreed.scrollhmspicker, served by no
// registry): shows ScrollHmsPickerDialog with its settings. Only the members the app calls.
package io.github.deweyreed.scrollhmspicker;

import android.support.v4.app.FragmentManager;

public class ScrollHmsPickerBuilder {
    private final FragmentManager fragmentManager;
    private final ScrollHmsPickerDialog dialog = new ScrollHmsPickerDialog();

    public ScrollHmsPickerBuilder(FragmentManager fragmentManager,
                                  ScrollHmsPickerDialog.HmsPickHandler handler) {
        this.fragmentManager = fragmentManager;
        dialog.handler = handler;
    }

    public ScrollHmsPickerBuilder setReference(int reference) {
        dialog.reference = reference;
        return this;
    }

    /** A wheel going past its end moves the next larger unit on by one. */
    public ScrollHmsPickerBuilder setAutoStep(boolean autoStep) {
        dialog.autoStep = autoStep;
        return this;
    }

    /** Colour resource of the wheels' numbers. */
    public ScrollHmsPickerBuilder setColorSelected(int colorRes) {
        dialog.colorSelected = colorRes;
        return this;
    }

    public void show() {
        dialog.show(fragmentManager, "ScrollHmsPickerDialog");
    }
}
