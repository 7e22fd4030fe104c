/*
 * Builds a single-choice list of sounds from the launching intent's extras and returns the checked
 * entry to the caller. onCreate fills the titles and uris lists in a fixed order: silence as
 * Uri.EMPTY, then the optional default, then the ringtones of each asked type, then music if
 * asked. addAll appends each cursor row to both lists at once, so one index names the same entry
 * in each. The checked position indexes those lists for the preview played on a tap and for the OK
 * result. One shared Ringtone holds the preview; it is stopped before each new tap and in onStop.
 */
package com.calrodor.android.cycletimer.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrodor.android.cyclealarm.R;

import java.util.ArrayList;
import java.util.List;

import xyz.aprildown.ringtone.UltimateMusicPicker;

/**
 * The picker that UltimateMusicPicker.goWithActivity starts: silence, the default sound, the
 * device's sounds of the asked types and its music. A tap plays the entry on the asked stream, OK
 * returns the checked one as "ump_selected_title" and "ump_selected_uri".
 */
public class MusicPickerActivity extends AppCompatActivity {
    /**
     * Parallel lists: entry i of titles names entry i of uris, and the ArrayAdapter shows titles
     * directly, so the two must only ever grow together.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<Uri> uris = new ArrayList<>();
    /**
     * The Ringtone playing now, or null; each tap replaces it only after stopping the previous
     * one.
     */
    private Ringtone preview;

    /** The middle set-timer screen's start of this picker. */
    public static Intent createIntent(Context context) {
        return new Intent(context, MusicPickerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_picker);
        final Intent intent = getIntent();
        setTitle(intent.getStringExtra(UltimateMusicPicker.EXTRA_WINDOW_TITLE));

        titles.add(getString(R.string.silent_ringtone_title));
        // Silence always sits at index 0, which makes it the row checked when the asked uri is not
        // listed.
        uris.add(Uri.EMPTY);
        Uri defaultUri = intent.getParcelableExtra(UltimateMusicPicker.EXTRA_DEFAULT_URI);
        if (defaultUri != null) {
            String defaultTitle = intent.getStringExtra(UltimateMusicPicker.EXTRA_DEFAULT_TITLE);
            // A default uri that comes without a title is shown with the string resource instead.
            titles.add(defaultTitle != null ? defaultTitle : getString(R.string.text_default_sound));
            uris.add(defaultUri);
        }
        ArrayList<Integer> types = intent.getIntegerArrayListExtra(UltimateMusicPicker.EXTRA_RINGTONE_TYPES);
        // A missing types extra gives an empty loop instead of a NullPointerException.
        for (int type : types == null ? new ArrayList<Integer>() : types) {
            // A fresh manager per type, because the positions passed to getRingtoneUri belong to
            // the cursor of the type that manager was set to.
            RingtoneManager manager = new RingtoneManager(this);
            manager.setType(type);
            addAll(manager.getCursor(), RingtoneManager.TITLE_COLUMN_INDEX, manager);
        }
        if (intent.getBooleanExtra(UltimateMusicPicker.EXTRA_MUSIC, false)) {
            try {
                // In this projection column 0 is _ID, which addAll appends to the music uri, and
                // column 1 is TITLE; only rows with IS_MUSIC nonzero are kept, sorted by title.
                addAll(getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                        MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                        MediaStore.Audio.Media.TITLE), 1, null);
            } catch (SecurityException e) {
                // Without the storage permission the music is not listed
            }
        }

        final ListView list = findViewById(R.id.music_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when the extra is missing or equals no listed uri, and Math.max turns
        // that into 0, the silent row; an asked uri found at index 3 checks row 3.
        list.setItemChecked(Math.max(uris.indexOf(intent.getParcelableExtra(UltimateMusicPicker.EXTRA_SELECT_URI)), 0), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopPreview();
                // getRingtone may return null, in which case the tap plays nothing and preview
                // stays null.
                preview = RingtoneManager.getRingtone(MusicPickerActivity.this, uris.get(position));
                if (preview != null) {
                    // Without a stream extra the preview plays on the alarm stream.
                    preview.setStreamType(intent.getIntExtra(UltimateMusicPicker.EXTRA_STREAM_TYPE,
                            AudioManager.STREAM_ALARM));
                    preview.play();
                }
            }
        });
        findViewById(R.id.btn_music_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row is always checked here, since one was checked before any click and
                // single-choice clicks only move the check.
                int position = list.getCheckedItemPosition();
                setResult(RESULT_OK, new Intent()
                        .putExtra("ump_selected_title", titles.get(position))
                        .putExtra("ump_selected_uri", uris.get(position)));
                finish();
            }
        });
    }

    // Ringtones give their uri through the manager, music rows by their id
    private void addAll(Cursor cursor, int titleColumn, RingtoneManager manager) {
        // A null cursor, such as from a failed query, adds no rows.
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(titleColumn));
            // Ringtone rows take their uri from the manager at the cursor's position; music rows
            // append their _ID to the external audio uri, so id 42 gives that uri followed by /42.
            uris.add(manager != null ? manager.getRingtoneUri(cursor.getPosition())
                    : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
        }
        // Only the music query's cursor, which this activity opened itself, is closed here.
        if (manager == null) cursor.close();
    }

    private void stopPreview() {
        if (preview != null) preview.stop();
    }

    @Override
    protected void onStop() {
        // Stopping here keeps a preview from playing on after the picker leaves the screen.
        stopPreview();
        super.onStop();
    }
}
