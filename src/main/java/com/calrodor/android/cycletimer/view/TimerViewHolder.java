/*
 * Holds one timer list row's views and fills them from a cursor row. bind reads columns by index:
 * 0 is the id, 1 the name, 2 the stored times, 4 the music flag and 5 the vibrate flag. The times
 * are parsed and encoded again for the preview line, and the icons are tinted black when a flag is
 * 1 and gray when it is 0. Clicking the row reports the timer id to the listener given at
 * construction.
 */
package com.calrodor.android.cycletimer.view;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerUtils;

public class TimerViewHolder extends RecyclerView.ViewHolder {
    public interface OnItemClickListener {
        void onItemClick(long id);
    }

    private final TextView nameView, previewView;
    /**
     * Set on every bind and read by the click listener and by the adapter's select and delete
     * handling.
     */
    private int timerId;
    private final OnItemClickListener clickListener;
    private final ImageView musicIcon;
    private final ImageView vibrateIcon;

    TimerViewHolder(View itemView, boolean isTabletScreen,
                    OnItemClickListener clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        nameView        = itemView.findViewById(R.id.list_item_name);
        previewView     = itemView.findViewById(R.id.list_item_preview_text);
        musicIcon       = itemView.findViewById(R.id.list_item_music);
        vibrateIcon     = itemView.findViewById(R.id.list_item_vibrate);
        // On smaller screens the vibrate icon is hidden, but bind still fills it.
        if(!isTabletScreen) {
            vibrateIcon.setVisibility(View.GONE);
        }
    }

    public int getTimerId() {
        return timerId;
    }

    /**
     * Binds the timer row at the cursor's current position.
     * @param context Context for the content descriptions
     * @param cursor Cursor positioned at the timer row
     */
    void bind(Context context, @NonNull Cursor cursor) {
        String name = cursor.getString(1);
        nameView.setText(name);
        timerId = cursor.getInt(0);
        previewView.setText(TimerUtils.encodeTimes(TimerUtils.parseTimers(cursor.getString(2))));
        // The tint is a color resource id; it stays black for any music flag other than 0.
        int musicTint = android.R.color.black;

        if(cursor.getInt(4) == 1) {
            musicIcon.setContentDescription(context.getString(R.string.a11y_music_enabled));
        } else if(cursor.getInt(4) == 0) {
            musicIcon.setContentDescription(context.getString(R.string.a11y_music_disabled));
            musicTint = android.R.color.darker_gray;
        }
        musicIcon.setImageDrawable(AppUtils.getTintedDrawable(musicIcon.getContext(), R.drawable.vector_music, musicTint));

        // Keeps the music tint unless the vibrate flag is 0 or 1
        int vibrateTint = musicTint;
        if(cursor.getInt(5) == 1) {
            vibrateIcon.setContentDescription(context.getString(R.string.a11y_vibrate_enabled));
            vibrateTint = android.R.color.black;
        } else if(cursor.getInt(5) == 0) {
            vibrateIcon.setContentDescription(context.getString(R.string.a11y_vibrate_disabled));
            vibrateTint = android.R.color.darker_gray;
        }
        vibrateIcon.setImageDrawable(AppUtils.getTintedDrawable(vibrateIcon.getContext(),
                R.drawable.vector_vibrate, vibrateTint));

        // A new listener is set on every bind, and it reads timerId when clicked, so it reports
        // the row most recently bound.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(timerId);
            }
        });
    }
}
