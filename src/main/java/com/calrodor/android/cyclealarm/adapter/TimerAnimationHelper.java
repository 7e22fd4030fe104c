package com.calrodor.android.cyclealarm.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.calrodor.android.cycletimer.data.CtContract.Timers;

/**
 * The swipe of CtFragment's list: a row swiped left or right deletes its timer (found by name,
 * as the list opens it) through CtProvider, whose change notice reloads the list.
 */
public class TimerAnimationHelper extends ItemTouchHelper.SimpleCallback {

	public TimerAnimationHelper() {
		super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
			RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		String name = ((TimerAdapter.TimerViewHolder) viewHolder).nameView.getText().toString();
		viewHolder.itemView.getContext().getContentResolver()
				.delete(Timers.CONTENT_URI, "timer_name=?", new String[]{name});
	}
}
