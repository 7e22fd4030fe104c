/*
 * Form screen for creating a timer or editing an existing one, then handing the values to
 * SaveTimerTask. The "EN" extra picks the mode: when it is non-empty, the loader reads that
 * timer's row, fills the fields and stores their texts as the baseline; otherwise the fields'
 * starting texts become the baseline. Clicks on the detail, vibrate and music rows change the
 * displayed texts, and saving reads the values back from those texts, so the label strings carry
 * the form's state. Back and Up compare the current texts to the baseline before leaving, and
 * choosing music may first request storage permission.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.SaveTimerTask;
import com.calrodor.android.cycletimer.data.CtContract;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own loader callback for the timer row and as the handler for the hour-minute-second
 * picker used by the detail row.
 */
public class SetTimerActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, HmsPickerDialogFragment.HmsPickerDialogHandlerV2 {
    /**
     * Stored with the timer; set by the music row, the loader or the picker, and reset to "" when
     * music is turned off, permission is denied or no audio is found.
     */
    private String musicUri;
    private String musicName;

    private EditText cycleTimesField;

    private TextView detailView;

    private TextView vibrateView;
    private TextView musicView;

    private EditText nameField;

    /**
     * Baseline texts for the discard check; they stay null until onCreateLoader (create mode) or
     * onLoadFinished (edit mode) assigns them.
     */
    private String originalName;
    private String originalDetail;
    private String originalCycleTimes;
    private String originalVibrate;
    private String originalMusic;

    private String timerName;

    /**
     * 1 for create and 2 for edit, set in onCreateLoader and passed to SaveTimerTask; it also
     * decides whether keeping an existing name is allowed.
     */
    private int editMode;

    /**
     * Set just before the picker opens and cleared when its result is used, so onDialogHmsSet
     * writes to the detail only for a picker this screen opened.
     */
    private boolean pickingDuration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_timer);
        musicUri = "";
        musicName = "";
        Intent intent = getIntent();
        // Null or empty selects create mode in onCreateLoader; otherwise it is the name of the
        // timer to load and is sent back as "ON" on save.
        timerName = intent.getStringExtra("EN");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        FloatingActionButton saveButton = findViewById(R.id.fab_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                ContentValues values = new ContentValues();

                String name = nameField.getText().toString();
                String detail = detailView.getText().toString().trim();
                String cycleTimes = cycleTimesField.getText().toString();
                String musicView_string = musicView.getText().toString();
                // Checks run in order and only the first failing one shows a toast: missing
                // fields, then a music text left by a failed permission or empty library, then
                // both alerts disabled, then a taken name.
                if (TextUtils.isEmpty(name) ||
                        musicView_string.equals("") ||
                        detail.equals(getString(R.string.empty_detail_text)) ||
                        TextUtils.isEmpty(cycleTimes)){
                    Toast.makeText(SetTimerActivity.this,R.string.text_set_timer_empty,
                            Toast.LENGTH_LONG).show();
                }else if (musicView_string.equals(getString(R.string.text_permission_denied)) ||
                        musicView_string.equals(getString(R.string.text_no_available_music))){
                    Toast.makeText(SetTimerActivity.this,R.string.text_music_view_text_wrong,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (vibrateView.getText().toString().equals(getString(R.string.disabled_string)) &&
                            musicView.getText().toString().equals(getString(R.string.disabled_string))) {
                        Toast.makeText(SetTimerActivity.this, R.string.text_music_and_vibrate_disabled,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Looks up rows under the typed name; any row found counts as a clash,
                        // subject to the edit-mode rule below.
                        Cursor repeatedRowsCursor = getContentResolver().query(
                                CtContract.Timers.buildUri(name),
                                null,
                                null,
                                null,
                                null
                        );
                        // A name that already exists is rejected, but an edited timer may keep its
                        // own name.
                        if (repeatedRowsCursor != null && repeatedRowsCursor.moveToFirst()
                                && (editMode == 1 || !name.equals(timerName))) {
                            repeatedRowsCursor.close();
                            Toast.makeText(SetTimerActivity.this,
                                    R.string.text_timer_name_used,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (repeatedRowsCursor != null) {
                                repeatedRowsCursor.close();
                            }

                            values.put("timer_name", name);
                            values.put("overview", detail);
                            values.put("cycle_time", cycleTimes);
                            // Music is stored as "0" only when its row reads the disabled label,
                            // while vibrate is stored as "1" only when its row reads the enabled
                            // label.
                            values.put("enable_music", musicView.getText().toString()
                                    .equals(getString(R.string.disabled_string)) ? "0" : "1");
                            values.put("enable_vibrate_and_screen",
                                    vibrateView.getText().toString().equals(getString(R.string.enabled_string))
                                            ? "1" : "0");
                            values.put("music_uri", musicUri);
                            values.put("music_name", musicName);
                            values.put("ON", timerName);

                            // The activity closes right after execute, without waiting on any
                            // result of the task.
                            new SaveTimerTask(SetTimerActivity.this, editMode).execute(values);
                            finish();
                        }
                    }
                }
            }
        });

        //TIMER NAME
        nameField = findViewById(R.id.info_name);

        //TIMER DETAIL
        detailView = findViewById(R.id.info_detail);
        findViewById(R.id.detail_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the picker as ours before it is shown, so the handler adds the chosen
                // duration to the detail.
                pickingDuration = true;
                HmsPickerBuilder hmsPickerBuilder = new HmsPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment);
                hmsPickerBuilder.addHmsPickerDialogHandler(SetTimerActivity.this);
                hmsPickerBuilder.show();
            }
        });

        //TIMER CYCLE TIMES
        cycleTimesField = findViewById(R.id.info_cycle_times);
        findViewById(R.id.cycle_times_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleTimesField.requestFocus();
            }
        });

        //TIMER SCREEN ON AND VIBRATE
        vibrateView = findViewById(R.id.info_enable_vibrate);
        // Each click swaps between the enabled and disabled labels; any other text becomes
        // enabled.
        findViewById(R.id.vibrate_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String vibrate_string = vibrateView.getText().toString();
                if (vibrate_string.equals(getString(R.string.enabled_string))){
                    vibrateView.setText(R.string.disabled_string);
                } else {
                    vibrateView.setText(R.string.enabled_string);
                }
            }
        });

        //TIMER MUSIC
        musicView = findViewById(R.id.info_enable_music);
        // Clicks move the music row through a cycle: disabled becomes the default notification
        // sound, the default sound leads to the permission check and picker, and any other text (a
        // picked title, the denied or no-music text) goes back to disabled.
        findViewById(R.id.music_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String musicView_string = musicView.getText().toString();
                if (musicView_string.equals(getString(R.string.disabled_string))){
                    musicView.setText(R.string.music_default_notification);
                    // The default notification URI is stored as text; onLoadFinished later
                    // compares it with the stored URI to show the default label again.
                    musicUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                } else if (musicView_string.equals(getString(R.string.music_default_notification))){
                    checkStoragePermission();
                } else {
                    musicView.setText(R.string.disabled_string);
                    musicUri = "";
                }
            }
        });

        //RESET DETAIL VIEW
        ImageView resetDetailView = findViewById(R.id.action_reset);
        resetDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming puts back the placeholder text, which the save check treats as an
                // empty detail.
                new AlertDialog.Builder(SetTimerActivity.this)
                        .setMessage(R.string.text_reset_details)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detailView.setText(R.string.empty_detail_text);
                            }
                        }
                        )
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                        )
                        .show();
            }
        });
        // Runs after every view is found, since create mode in onCreateLoader reads the views'
        // starting texts as the baseline.
        getSupportLoaderManager().initLoader(2,null,this);
    }

    /**
     * Closes the screen when all five texts match the baseline and asks first when any differs;
     * while a baseline is still null it returns without closing or prompting.
     */
    private void confirmDiscard(){
        String name = nameField.getText().toString();
        String detail = detailView.getText().toString();
        String cycleTimes = cycleTimesField.getText().toString();
        String vibrate_string = vibrateView.getText().toString();
        String musicView_string = musicView.getText().toString();
        if (originalName == null ||
                originalDetail == null ||
                originalCycleTimes == null ||
                originalVibrate == null ||
                originalMusic == null) return;
        // In create mode the name baseline is "", so typing any name makes the form count as
        // changed.
        if (originalName.equals(name) &&
                originalDetail.equals(detail) &&
                originalCycleTimes.equals(cycleTimes) &&
                originalVibrate.equals(vibrate_string) &&
                originalMusic.equals(musicView_string)){
            finish();
        }else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.text_give_up_changes)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
                    )
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                    )
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmDiscard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides building the loader, this sets editMode, which the save button later reads.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = new Loader<>(this);
        if (!TextUtils.isEmpty(timerName)) {
            // Edit mode queries the single timer named by the extra, using the same projection as
            // CtFragment, so the column positions read in onLoadFinished follow that order.
            editMode = 2;
            cursorLoader = new CursorLoader(
                    this,
                    CtContract.Timers.buildUri(timerName),
                    CtFragment.PROJECTION,
                    null,
                    null,
                    null
            );
        } else {
            // Create mode returns a loader that loads nothing (support 28 takes no null one), so
            // the current view texts become the baseline for detecting unsaved changes.
            editMode = 1;
            originalName = "";
            originalDetail = detailView.getText().toString();
            originalCycleTimes = cycleTimesField.getText().toString();
            originalVibrate = vibrateView.getText().toString();
            originalMusic = musicView.getText().toString();
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the fields and the baseline as they are.
        if (data != null && data.moveToFirst()) {
            originalName = data.getString(1);
            nameField.setText(originalName);

            originalDetail = data.getString(2);
            detailView.setText(originalDetail);

            // The count is read as an int and turned into text so it compares equal to the field's
            // own text in confirmDiscard.
            originalCycleTimes = String.valueOf(data.getInt(3));
            cycleTimesField.setText(originalCycleTimes);

            // A stored 1 shows the enabled label and any other value shows disabled, matching how
            // the save button writes the flag.
            originalVibrate =  (data.getInt(5) == 1) ? getString(R.string.enabled_string) : getString(R.string.disabled_string);
            vibrateView.setText(originalVibrate);

            musicUri = data.getString(6);
            musicName = data.getString(7);
            String defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            // Picks the label to show: the disabled label when the music flag is 0, the
            // default-notification label when the stored URI equals the system default, and
            // otherwise the stored music name.
            originalMusic = (data.getInt(4) == 0) ? getString(R.string.disabled_string) :
                    (data.getString(6).equals(defaultUri)) ? getString(R.string.music_default_notification) :
                            data.getString(7);
            musicView.setText(originalMusic);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Only hour, minute and second are used; reference and isNegative play no part.
     */
    @Override
    public void onDialogHmsSet(int reference, boolean isNegative, int hour, int minute, int second) {
        if (pickingDuration){
            // Converts the pick to whole seconds, for example 1 h 2 min 3 s gives 3600 + 120 + 3 =
            // 3723.
            int duration_second = hour * 3600 + minute * 60 + second;
            if (!detailView.getText().equals(getString(R.string.empty_detail_text))){
                String detail = detailView.getText().toString();
                // Appends with a space separator, so an earlier "3723" followed by a pick of 60
                // seconds becomes "3723 60".
                detailView.setText(detail + " " + duration_second);
            } else {
                // Writes the number using the default locale's digits.
                detailView.setText(String.format(Locale.getDefault(), "%d", duration_second));
            }
            pickingDuration = false;
        }
    }

    /**
     * With permission already held the picker opens at once; otherwise the answer comes back
     * through onRequestPermissionsResult with this request code.
     */
    private void checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED){
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
        } else {
            showMusicPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            //requestCode为99，指READ_EXTERNAL_STORAGE
            case 99:
                // An empty results array, which can come back when the request is interrupted,
                // counts as a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    showMusicPicker();
                else {
                    Toast.makeText(this, R.string.text_permission_denied_toast, Toast.LENGTH_LONG)
                            .show();
                    musicUri = "";
                    musicName = "";
                    // The denied text stays visible until the music row is clicked again, and the
                    // save button rejects it.
                    musicView.setText(R.string.text_permission_denied);
                }
                break;
            default:
                break;
        }
    }



    /**
     * Lists every audio item in external media storage by title and stores the chosen item's
     * content URI and title.
     */
    private void showMusicPicker(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.text_select_music_title);

        final ArrayAdapter<String> musicAdapter =
                new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        // Holds the media ids in the same order as the adapter's titles, so a tapped position maps
        // straight to its id.
        final ArrayList<String> musicIds = new ArrayList<>();

        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if (cursor != null && cursor.moveToFirst()){
            // Column indexes are looked up once and reused for every row.
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            do {
                long musicId = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                musicIds.add(String.valueOf(musicId));
                musicAdapter.add(title);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // With no audio found the picker is not shown, and the row shows the no-music text that
        // the save button rejects.
        if (musicIds.isEmpty()){
            Toast.makeText(SetTimerActivity.this,R.string.text_no_available_music_toast,
                    Toast.LENGTH_LONG).show();
            musicUri = "";
            musicName = "";
            musicView.setText(R.string.text_no_available_music);
        } else {
            builder.setNegativeButton(R.string.text_cancel_button_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Picking a row replaces the music URI, name and row text; cancel leaves all three
            // unchanged.
            builder.setAdapter(musicAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int idx) {
                            long musicId = Long.valueOf(musicIds.get(idx));
                            // Builds the item's URI by appending its id to the external audio URI,
                            // for example id 42 gives that URI followed by "/42".
                            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicId);
                            musicUri = String.valueOf(uri);
                            musicName = musicAdapter.getItem(idx);
                            musicView.setText(musicName);
                        }
                    }
            );

            builder.show();
        }
    }
}
