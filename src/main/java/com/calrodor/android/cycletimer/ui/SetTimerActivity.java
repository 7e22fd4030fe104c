/*
 * Builds the screen for creating or editing a timer: a sequence of step durations, a cycle count,
 * a vibrate flag and an alarm sound, saved through TimerSetLoader as one row of content values.
 * onCreate reads the EI extra and starts loader 2; when an ID is present, the loader fills the
 * form from the stored row and switches to edit mode. Step durations come from an HMS picker
 * dialog whose callback relies on the editMode and editIndex fields set just before it opens. The
 * step views hold formatted text that saveTimer parses back to seconds. User edits set hasChanges,
 * which back and up navigation check before a reverse circular reveal finishes the screen.
 */
package com.calrodor.android.cycletimer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apg.mobile.roundtextview.RoundTextView;
import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.data.CtContract;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;
import com.calrodor.android.cycletimer.timer.TimerUtils;
import com.calrodor.android.cycletimer.view.custom_view.StepFlexboxLayout;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

public class SetTimerActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, HmsPickerDialogFragment.HmsPickerDialogHandlerV2,
        StepFlexboxLayout.OnStepMenuItemClickListener {

    // 1: creating a new timer, 2: editing an existing one
    private int mode = 1;

    /**
     * Holds -1 when the intent has no EI extra; onCreateLoader treats that as a new timer and
     * anything else as the row ID to load and later update.
     */
    private int timerID;
    /**
     * Kept in step with musicText: Uri.EMPTY while the silent sound is chosen, otherwise the URI
     * returned by the music picker or read from the stored row.
     */
    private Uri musicUri = Uri.EMPTY;
    private String musicName = "";

    private EditText nameInput;//标题输入器
    private TextView detailText;//步骤栏--提示语

    private StepFlexboxLayout stepLayout;//步骤栏--流式布局
    private ViewGroup detailContainer;//步骤栏---布局
    private EditText cycleInput;//标题输入器--循环次数栏
    private TextView vibrateText, musicText;

    /**
     * Only read by confirmExit, which asks before discarding when this is true.
     */
    private boolean hasChanges = false;

    /**
     * Set together with editIndex just before showTimePicker, because the picker callback carries
     * no step position and onDialogHmsSet reads both to know where the chosen duration goes.
     */
    private EditMode editMode = EditMode.NOTHING;
    private int editIndex = -1;

    private View rootLayout;

    /**
     * Centre of the circular reveal, used both on entry and on exit, so the closing animation
     * shrinks back to the same point it grew from.
     */
    private int revealX;
    private int revealY;

    private void initViews() {
        findViewById(R.id.fab_save).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        saveTimer();
                    }
                });

        nameInput = findViewById(R.id.info_name);
        // The default name numbers the new timer one past the stored row count, so with 3 saved
        // timers the pattern is filled with 4.
        nameInput.setText(buildDefaultName(countTimers() + 1));
        nameInput.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hasChanges = true;
                    }
                });
        // The tap that focuses a field fires no click, so its touch marks the change too.
        View.OnTouchListener touchChanges = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hasChanges = true;
                }
                // Returning false leaves the touch to the EditText, so focus and cursor placement
                // still work after the change is recorded.
                return false;
            }
        };
        nameInput.setOnTouchListener(touchChanges);

        detailText = findViewById(R.id.info_detail);
        View detailLayout = findViewById(R.id.detail_layout);
        detailLayout.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // editIndex -1 fails the range check in onDialogHmsSet, so a step picked
                        // from the header is always added at the end.
                        editMode = EditMode.APPEND;
                        editIndex = -1;
                        showTimePicker();
                    }
                });
        detailLayout.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(SetTimerActivity.this)
                                .setMessage(R.string.text_reset_details).setPositiveButton(
                                android.R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing every step returns the section to its hint
                                        // text; saveTimer will then refuse to save until a step is
                                        // added.
                                        stepLayout.removeAllViews();
                                        showDetailText();
                                        hasChanges = true;
                                    }
                                }).setNegativeButton(
                                android.R.string.no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();

                        // Returning true consumes the long press, so the click listener does not
                        // also open the picker.
                        return true;
                    }
                });
        detailContainer = findViewById(R.id.detail_text_layout);
        stepLayout = findViewById(R.id.flexbox_step);
        // Animates additions and removals of step chips over 100 ms.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(100);
        stepLayout.setLayoutTransition(transition);
        stepLayout.setStepMenu(R.menu.detail_popup, this);

        cycleInput = findViewById(R.id.info_cycle_times);
        cycleInput.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hasChanges = true;
                    }
                });
        cycleInput.setOnTouchListener(touchChanges);

        vibrateText = findViewById(R.id.info_enable_vibrate);
        View vibrateLayout = findViewById(R.id.vibrate_layout);
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label itself is the vibrate state: any text other than the enabled string
                // flips to enabled, and saveTimer later derives the stored flag from this text.
                vibrateText.setText(
                        vibrateText.getText().toString().equals(getString(R.string.text_enabled)) ?
                                R.string.text_disabled :
                                R.string.text_enabled);
                hasChanges = true;
            }
        });

        musicText = findViewById(R.id.info_enable_music);
        View musicLayout = findViewById(R.id.music_layout);
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MusicPickerActivity.createIntent(SetTimerActivity.this);

                intent.putExtra("extra_preview_stream_type",
                        AudioManager.STREAM_MUSIC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.putExtra("extra_preview_audio_attributes",
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());
                }

                intent.putExtra("extra_title", R.string.text_title_enable_music);
                // Passing the current URI lets the picker preselect the sound already chosen; the
                // result comes back to onActivityResult under request code 98.
                intent.putExtra("extra_ringtone_uri", musicUri);
                startActivityForResult(intent, /* code */ 98);

                // The change is recorded when the picker opens, even if the user then cancels it.
                hasChanges = true;
            }
        });
    }

    private void showTimePicker() {
        new HmsPickerBuilder().setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment_Light).show();
    }

    private View createStepView(String text) {
        View v = LayoutInflater.from(this).inflate(R.layout.list_item_step, detailContainer, false);
        ((TextView) v.findViewById(R.id.item_body)).setText(text);

        return v;
    }

    /**
     * Durations are kept in seconds; TimerUtils.formatDuration takes milliseconds, e.g. 90 becomes 90000.
     */
    private static String formatDuration(long duration) {
        return TimerUtils.formatDuration(duration * 1000);
    }

    /**
     * Inverse of formatDuration for the shown formats: "2:30" gives 2*60+30 = 150 seconds and
     * "1:02:03" gives 3600+120+3 = 3723; any other number of colon-separated parts gives 0.
     */
    private static long parseDuration(String text) {
        String[] t = text.split(":");
        long duration = 0;
        if (t.length == 2) {
            duration = Integer.valueOf(t[0]) * 60 + Integer.valueOf(t[1]);
        } else if (t.length == 3) {
            duration = Integer.valueOf(t[0]) * 60 * 60 + Integer.valueOf(t[1]) * 60 +
                    Integer.valueOf(t[2]);
        }

        return duration;
    }

    /**
     * The hint text and the step list are shown one at a time; this pair of helpers switches
     * between them.
     */
    private void showDetailText() {
        detailText.setVisibility(View.VISIBLE);
        stepLayout.setVisibility(View.GONE);
    }

    private void showStepList() {
        detailText.setVisibility(View.GONE);
        stepLayout.setVisibility(View.VISIBLE);
    }

    private String buildDefaultName(int index) {
        return String.format(getString(R.string.text_random_name_pattern), index);
    }

    private void showShowcase() {
        // only show the showcase the first time
        if (!AppUtils.getBoolean(this, "showcase_setting")) {
            AppUtils.putBoolean(this, "showcase_setting", true);
        } else {
            return;
        }
        TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.detail_layout), getString(R.string.text_showcase_detail_title),
                        getString(R.string.text_showcase_detail_description)).titleTextSize(24).outerCircleColor(android.R.color.black)
                        .descriptionTextSize(16).textTypeface(Typeface.SANS_SERIF).drawShadow(true).tintTarget(false).targetRadius(60));
    }

    /**
     * Counts rows by querying the whole timers table; an empty or null cursor leaves the count at
     * 0.
     */
    private int countTimers() {
        int count = 0;
        Cursor cursor = getContentResolver()
                .query(CtContract.Timers.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Exits straight away when nothing changed; otherwise the reverse reveal runs only after the
     * user confirms in the dialog.
     */
    private void confirmExit() {
        if (hasChanges) {
            new AlertDialog.Builder(this).setMessage(R.string.text_give_up_changes).setPositiveButton(
                    android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitWithReveal();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            exitWithReveal();
        }
    }

    /**
     * The reveal needs the root's measured size, so it waits for the first layout pass; before
     * Lollipop the content is simply made visible.
     */
    private void revealContent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener first makes the reveal run once, not on every later
                    // relayout.
                    v.removeOnLayoutChangeListener(this);
                    // Without the position extras the centre is the bottom middle, known only now.
                    if (!getIntent().hasExtra("ESPX")) {
                        revealX = rootLayout.getWidth() / 2;
                        revealY = rootLayout.getHeight();
                    }
                    // The radius is the distance from the bottom middle to a top corner, enough to
                    // cover the view from that point; a 1080x1920 root gives hypot(540, 1920),
                    // about 1994.5.
                    float finalRadius = (float) Math
                            .hypot(rootLayout.getWidth() / 2, rootLayout.getHeight());

                    Animator anim = ViewAnimationUtils
                            .createCircularReveal(rootLayout, revealX, revealY, 0, finalRadius);
                    rootLayout.setVisibility(View.VISIBLE);
                    anim.setDuration(
                            getResources().getInteger(R.integer.set_timer_reveal_duration));
                    anim.start();
                }
            });
        } else {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    private void exitWithReveal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Same radius as the entry reveal, shrinking to 0 at the same centre.
            float finalRadius = (float) Math.hypot(rootLayout.getWidth() / 2, rootLayout.getHeight());
            Animator anim = ViewAnimationUtils
                    .createCircularReveal(rootLayout, revealX, revealY, finalRadius, 0);
            anim.setDuration(getResources().getInteger(R.integer.set_timer_reveal_duration));
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hiding the root at the end keeps the content from flashing back at full size
                    // before finish() takes effect.
                    rootLayout.setVisibility(View.INVISIBLE);
                    finish();
                }
            });
            anim.start();
        } else {
            finish();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Checks run in order: any of name, music label, steps or cycle count empty shows the
     * insufficient-properties toast; then vibrate off together with a silent or disabled sound
     * shows its own toast; only otherwise is the row written.
     */
    private void saveTimer() {
        String name = nameInput.getText().toString().trim();
        int count = stepLayout.getChildCount();
        String cycle = cycleInput.getText().toString().trim();
        String music = musicText.getText().toString().trim();

        if (TextUtils.isEmpty(name) || music.equals("") || count == 0 || TextUtils.isEmpty(cycle)) {
            Toast.makeText(this, R.string.text_insufficient_properties, Toast.LENGTH_LONG).show();
        } else if (vibrateText.getText().toString().equals(getString(R.string.text_disabled)) &&
                (musicText.getText().toString().equals(getString(R.string.silent_ringtone_title)) ||
                        musicText.getText().toString().equals(getString(R.string.text_disabled)))) {
            Toast.makeText(this, R.string.text_music_and_vibrate_disabled, Toast.LENGTH_LONG)
                    .show();
        } else {
            ContentValues v = new ContentValues();
            v.put("timer_name", name);
            v.put("overview", buildOverview());
            // The cycle count is stored as the trimmed text typed into the field.
            v.put("cycle_time", cycle);
            // Music counts as off when the label shows either the silent ringtone title or the
            // disabled text, so both labels save "0".
            v.put("enable_music",
                    musicText.getText().toString().equals(getString(R.string.silent_ringtone_title)) ||
                            musicText.getText().toString().equals(getString(R.string.text_disabled)) ?
                            "0" :
                            "1");
            v.put("enable_vibrate_and_screen",
                    vibrateText.getText().toString().equals(getString(R.string.text_enabled)) ?
                            "1" :
                            "0");
            // A null URI, which data.getData() can return, is stored as the empty URI string.
            v.put("music_uri", musicUri == null ? Uri.EMPTY.toString() : musicUri.toString());
            v.put("music_name", musicName);

            if (mode == 2) {
                // Edit mode adds the row ID so the update targets the loaded timer; new timers are
                // inserted without one.
                v.put("_id", timerID);
                TimerSetLoader.updateTimerSet(this, v);
            } else if (mode == 1) {
                TimerSetLoader.insertTimerSet(this, v);
            }

            // Finishes without the reverse reveal used on back navigation.
            finish();
        }
    }

    /**
     * Joins each step's duration in seconds with a trailing space, so steps "1:00" and "1:30" give
     * "60 90 "; views without an item_body are skipped.
     */
    private String buildOverview() {
        StringBuilder overview = new StringBuilder();
        for (View v : stepLayout.getAllViews()) {
            RoundTextView textView = v.findViewById(R.id.item_body);
            if (textView != null) {
                overview.append(parseDuration(textView.getText().toString())).append(" ");
            }
        }

        return overview.toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> loader = null;
        // A set ID switches to edit mode and loads that single row; with no ID a null loader is
        // returned, and the hint text is shown only if no steps exist yet.
        if (timerID != -1) {
            // load current timer info
            showStepList();
            mode = 2;
            loader = new CursorLoader(this, CtContract.Timers.buildUri(timerID),
                    CtContract.PROJECTION, null, null, null);
        } else {
            if (stepLayout.getChildCount() == 0) {
                showDetailText();
            }
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        if (c != null) {
            if (c.moveToFirst()) {
                // Column indexes follow the order of CtContract.PROJECTION. This code reads 1 as
                // the name, 2 as the overview, 3 as the cycle count, 4 as the music flag, 5 as the
                // vibrate flag, 6 as the URI and 7 as the music name.
                nameInput.setText(c.getString(1));

                // String.split drops the trailing empty field left by buildOverview, so "60 90 "
                // yields the two steps 60 and 90.
                for (String stepTime : c.getString(2).split(" ")) {
                    stepLayout.addStep(createStepView(formatDuration(Long.valueOf(stepTime))));
                }

                cycleInput.setText(String.valueOf(c.getInt(3)));
                vibrateText.setText(
                        c.getInt(5) == 1 ?
                                R.string.text_enabled :
                                R.string.text_disabled);
                // A stored music flag of 0 shows the silent title regardless of the stored name,
                // matching how saveTimer maps that label back to "0".
                if (c.getInt(4) == 0) {
                    musicText.setText(R.string.silent_ringtone_title);
                } else {
                    musicText.setText(c.getString(7));
                }
                String uri = c.getString(6);
                if (TextUtils.isEmpty(uri)) {
                    musicUri = Uri.EMPTY;
                } else {
                    musicUri = Uri.parse(uri);
                }
                // The stored music name is kept even when music is off, so saving again writes it
                // back unchanged.
                musicName = c.getString(7);
            }
        }
    }

    @Override
    public void onDialogHmsSet(int reference, boolean isNegative, int hour, int minute, int second) {
        showStepList();
        // Converts the picker's parts to seconds, e.g. 0 h 2 min 30 s gives 150.
        long duration = hour * 60 * 60 + minute * 60 + second;
        String formattedDuration = formatDuration(duration);
        if (editMode == EditMode.APPEND) {
            View stepView = createStepView(formattedDuration);
            // Appending from a step's menu inserts right after that step; an index outside the
            // current list, such as -1 from the header, adds at the end.
            if (editIndex >= 0 && editIndex < stepLayout.getChildCount()) {
                stepLayout.addStep(stepView, editIndex + 1);
            } else {
                stepLayout.addStep(stepView);
            }
        } else if (editMode == EditMode.MODIFY) {
            // Modify edits the text of the existing chip in place, so the step's position and view
            // are kept.
            View stepView = stepLayout.getStepView(editIndex);
            if (stepView != null) {
                RoundTextView time = stepView.findViewById(R.id.item_body);
                if (time != null) {
                    time.setText(formattedDuration);
                }
            }
        }

        hasChanges = true;

    }

    @Override
    public boolean onStepMenuItemClick(int index, int menuItemId) {
        boolean handled = false;
        switch (menuItemId) {
            case R.id.item_modify:
                editMode = EditMode.MODIFY;
                editIndex = index;
                showTimePicker();
                handled = true;
                break;

            case R.id.item_append:
                editMode = EditMode.APPEND;
                editIndex = index;
                showTimePicker();
                handled = true;
                break;

            case R.id.item_delete:
                stepLayout.removeStep(stepLayout.getStepView(index));
                hasChanges = true;
                if (stepLayout.getChildCount() == 0) {
                    showDetailText();
                }
                handled = true;
                break;
        }

        // Unknown menu IDs return false so the caller can handle them.
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks leave the current sound untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Pick music
                case 98:
                    musicName = data.getStringExtra("extra_selected_title");

                    // Choosing the silent entry clears both name and URI so the saved row reads as
                    // no music; any other pick takes the URI from the result data.
                    if (musicName.equals(getString(R.string.silent_ringtone_title))) {
                        musicName = "";
                        musicUri = Uri.EMPTY;
                        musicText.setText(R.string.silent_ringtone_title);
                    } else {
                        musicUri = data.getData();
                        musicText.setText(musicName);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disables the default window transition so the circular reveal is the only entry
        // animation.
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_set_timer);

        rootLayout = findViewById(R.id.set_timer_layout);

        Intent intent = getIntent();
        timerID = intent.getIntExtra("EI", -1);
        // The root has not been laid out yet, so these fallbacks compute from a zero size;
        // revealContent replaces them with the real bottom middle when the ESPX extra is absent.
        revealX = intent.getIntExtra("ESPX", rootLayout.getWidth() / 2);
        revealY = intent.getIntExtra("ESPY", rootLayout.getHeight());

        // Called before the views are set up because it only registers a layout listener; the
        // animation itself runs after the first layout.
        revealContent();
        setupToolbar();
        initViews();
        showShowcase();

        // Loader 2 goes through onCreateLoader, which decides between edit and create mode from
        // timerID read above.
        getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through the same confirmation as the back button.
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private enum EditMode {
        MODIFY, APPEND, DELETE, NOTHING
    }
}
