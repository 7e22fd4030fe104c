/*
 * RecyclerView adapter that shows one row per row of a timer cursor. swapCursor replaces the
 * cursor and redraws everything, and getItemCount reports 0 while there is no cursor.
 * onBindViewHolder moves the cursor to the row's position and hands it to TimerViewHolder.bind,
 * and every row uses one layout whose id is also its view type. showDeleteDialog asks for
 * confirmation: yes disables the timer's shortcut, resets a loaded timer set and deletes the
 * stored timer, while no just redraws the row.
 */
package com.calrodor.android.cycletimer.view;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;

/**
 * For binding the timers in our database to the RecyclerView.
 */
public class TimerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final TimerViewHolder.OnItemClickListener itemClickListener;
    /**
     * The adapter never closes a cursor, including one that swapCursor replaces.
     */
    private Cursor cursor;
    private final Context context;
    private final boolean isLargeScreen;

    public TimerListAdapter(Context context, TimerViewHolder.OnItemClickListener listener) {
        super();
        this.context = context;
        itemClickListener = listener;
        // Computed once and handed to every holder, which hides the vibrate icon on smaller
        // screens.
        isLargeScreen = AppUtils.isLargeScreen(context);
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }

        return cursor.getCount();
    }

    /**
     * Used to place a new Cursor to replace the old Cursor.
     * @param newCursor The new Cursor.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TimerViewHolder vh = (TimerViewHolder) holder;
        // Must come before bind, because bind reads columns from the cursor's current row.
        cursor.moveToPosition(position);
        vh.bind(context, cursor);
    }

    // The layout id doubles as the view type
    @Override
    public int getItemViewType(int position) {
        return R.layout.list_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows may only be created inside a RecyclerView; any other parent throws.
        if(!(parent instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }

        // viewType is the layout id from getItemViewType; attachToRoot is false because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        return new TimerViewHolder(view, isLargeScreen, itemClickListener);
    }

    public void onItemSelected(RecyclerView.ViewHolder holder) {
        TimerViewHolder vh = (TimerViewHolder) holder;
        // The holder's int timer id is widened to the listener's long.
        itemClickListener.onItemClick(vh.getTimerId());
    }

    /**
     * Show a dialog to delete a line item.
     * @param holder Line item to delete
     */
    public void showDeleteDialog(final RecyclerView.ViewHolder holder) {
        final TimerViewHolder vh = (TimerViewHolder) holder;

        new MaterialDialog.Builder(context)
                .content(R.string.text_delete_timer)
                .positiveText(android.R.string.yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int timerId = vh.getTimerId();
                        ShortcutHelperKt.disableShortcut(context, timerId);
                        TimerSet timerSet = TimerManager.getInstance().getTimerSetById(timerId);
                        // Only a timer set that TimerManager currently has is reset; otherwise the
                        // reset is skipped.
                        if(timerSet != null) {
                            TimerManager.getInstance().resetTimerSet(timerSet);
                        }

                        // Removed from storage last, after its shortcut and in-memory state are
                        // cleared.
                        TimerSetLoader.deleteTimerSet(context, vh.getTimerId());
                    }
                })
                .negativeText(android.R.string.no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Rebinds the row at the holder's current adapter position so it is drawn
                        // again as it was before the delete was started.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                })
                .show();
    }
}
