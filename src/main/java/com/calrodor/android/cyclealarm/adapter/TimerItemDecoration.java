package com.calrodor.android.cyclealarm.adapter;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The divider between the rows of CtFragment's timer list.
 */
public class TimerItemDecoration extends DividerItemDecoration {

	public TimerItemDecoration(Context context) {
		super(context, VERTICAL);
	}
}
