package com.calrodor.android.cyclealarm.res;

import com.calrodor.android.cyclealarm.R;

/**
 * Styleable attribute sets of the old version's fragments.
 */
public final class StyleableAttrs {

	/**
	 * Index 0 is shouldScrollOnLoad (boolean): the timer list selects its first timer on load, so
	 * a two-pane layout shows it in the AlarmFragment pane.
	 */
	public static final int[] AlarmFragment = R.styleable.AlarmFragment;

	private StyleableAttrs() {
	}
}
