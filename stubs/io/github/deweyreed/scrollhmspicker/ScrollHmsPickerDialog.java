// Stand-in for ScrollHmsPickerDialog (io.github.deweyreed.scrollhmspicker, served by no registry):
// three wheels (hours, minutes, seconds); OK hands the time and the reference to the handler.
package io.github.deweyreed.scrollhmspicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class ScrollHmsPickerDialog extends DialogFragment {

    public interface HmsPickHandler {
        void onHmsPick(int reference, int hours, int minutes, int seconds);
    }

    HmsPickHandler handler;
    int reference;
    boolean autoStep;
    int colorSelected;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout wheels = new LinearLayout(getContext());
        final NumberPicker hours = wheel(wheels, 23, null);
        final NumberPicker minutes = wheel(wheels, 59, hours);
        final NumberPicker seconds = wheel(wheels, 59, minutes);
        return new AlertDialog.Builder(getContext())
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler != null) {
                            handler.onHmsPick(reference, hours.getValue(), minutes.getValue(),
                                    seconds.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker wheel(LinearLayout wheels, final int max, final NumberPicker larger) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMaxValue(max);
        // NumberPicker can set its text colour only from Android 10 (API 29), so on older devices
        // this stub ignores setColorSelected, which the library's own picker view applies on every
        // version.
        if (colorSelected != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextColor(ContextCompat.getColor(getContext(), colorSelected));
        }
        if (autoStep && larger != null) {
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if (oldVal == max && newVal == 0) {
                        larger.setValue(larger.getValue() + 1);
                    } else if (oldVal == 0 && newVal == max) {
                        larger.setValue(larger.getValue() - 1);
                    }
                }
            });
        }
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }
}
