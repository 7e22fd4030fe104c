package com.calrodor.android.cyclealarm.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;

/**
 * The rows of CtFragment's timer list, one per timer of the loader's cursor (columns of
 * CtFragment.PROJECTION). A row click goes to the OnTimerClickListener; the empty view shows
 * while there is no timer.
 */
public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {

	public interface OnTimerClickListener {
		void onTimerClick(View view, TimerViewHolder tvh);
	}

	public class TimerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final TextView nameView;

		TimerViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.list_item_timer_name);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			listener.onTimerClick(view, this);
		}
	}

	private final Context context;
	private final OnTimerClickListener listener;
	private final View emptyView;
	private Cursor cursor;

	public TimerAdapter(Context context, OnTimerClickListener listener, View emptyView) {
		this.context = context;
		this.listener = listener;
		this.emptyView = emptyView;
	}

	@Override
	public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TimerViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_timer, parent, false));
	}

	@Override
	public void onBindViewHolder(TimerViewHolder holder, int position) {
		cursor.moveToPosition(position);
		holder.nameView.setText(cursor.getString(1));
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * Shows the rows of newCursor (none for null); the loader owns and closes the old cursor.
	 */
	public void swapCursor(Cursor newCursor) {
		cursor = newCursor;
		notifyDataSetChanged();
		emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Selects the first row as a click on it would, so a two-pane layout shows its timer.
	 */
	public void selectFirstItem(View view, RecyclerView.ViewHolder first) {
		listener.onTimerClick(view, (TimerViewHolder) first);
	}
}
