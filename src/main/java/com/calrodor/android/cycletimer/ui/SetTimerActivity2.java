/*
 * Lets the user create or edit one timer set: a name, an ordered list of timed steps with optional
 * memos, a cycle count, a vibrate toggle and an alarm sound, all written to the timers content
 * provider when the save button is tapped. When started with a timer id, a cursor loader reads the
 * stored row and fills the views unless the user has already edited something. The shared dirty
 * flag records any edit; it gates the loader, the saved-state bundle and the discard prompt. Step
 * edits flow from a step's popup menu through selectedNodeIndex to the time pickers or the memo
 * dialog, which then change the step views in place. Entry and exit use a circular reveal centred
 * on the screen point passed in the intent.
 */
package com.calrodor.android.cycletimer.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.data.CtContract;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerNote;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;
import com.calrodor.android.cycletimer.timer.TimerUtils;
import com.calrodor.android.cycletimer.view.StepLayout;
import com.calrodor.android.cycletimer.view.TimeButtonsLayout;
import com.calrodor.android.cycletimer.view.colorful.ColorfulActivity;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the loader, popup-menu and both picker callbacks so that each of them reports
 * straight back to this activity.
 */
public class SetTimerActivity2 extends ColorfulActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener,
        HmsPickerDialogFragment.HmsPickerDialogHandlerV2,
        NumberPickerDialogFragment.NumberPickerDialogHandlerV2 {

    // Cursor Constants
    private static final int LOADER_SET_TIMER_DETAIL = 2;

    // View Components
    private View rootLayout;
    private EditText nameEdit;
    private TextView detailText;
    /**
     * Holds the step views in display order; a child's index is the step index used by
     * selectedNodeIndex, removeStep and the insert position for appended steps.
     */
    private StepLayout stepLayout;
    /**
     * The cycle count lives only as this view's text; saveTimer reads it back and rejects it when
     * empty or still equal to the empty-loops hint string.
     */
    private TextView cycleTimesText;
    /**
     * Vibration state is kept as the displayed enabled or disabled string, and both the toggle and
     * saveTimer compare against R.string.text_enabled rather than a boolean.
     */
    private TextView vibrateText;
    /**
     * Shows the chosen sound's title; saveTimer treats the silent-ringtone title or the disabled
     * text as music off and stores the title as music_name.
     */
    private TextView musicText;

    // Variables
    private int timerId;
    /**
     * Replaced by the picker result or the loaded row; wherever it is turned into a string, null
     * is mapped to Uri.EMPTY first.
     */
    private Uri musicUri = Uri.EMPTY;
    /**
     * Reveal centre in pixels, taken from the intent, used for both the opening and the closing
     * circular animation so the screen grows from and shrinks back to the same point.
     */
    private int revealCenterX;
    private int revealCenterY;
    /**
     * Set by any user edit or by restored state; while true, loaded data is ignored, state is
     * saved on recreation and leaving asks for confirmation.
     */
    private boolean dirty = false;
    /**
     * Index of the step whose popup menu was last opened, or -1 for none; an append inserts after
     * it, and modify, delete and memo actions act on it.
     */
    private int selectedNodeIndex = -1;
    /**
     * Shared by every step's time button; tapping it opens the time menu and, through
     * showPopupMenu, records which step was tapped.
     */
    private final View.OnClickListener timeNodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v, R.menu.detail_time_node);
        }
    };
    /**
     * Shared by every step's memo button; opens the memo menu for that step in the same way.
     */
    private final View.OnClickListener memoNodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v, R.menu.detail_memo_node);
        }
    };

    /**
     * addBtnScreenPosition must hold at least two values, x then y; e.g. {540, 1800} makes the
     * reveal start from that point on screen.
     */
    public static Intent createIntent(Context context, int timerId, int[] addBtnScreenPosition) {
        return new Intent(context, SetTimerActivity2.class)
                .putExtra("EI", timerId)
                .putExtra("ESP_X", addBtnScreenPosition[0])
                .putExtra("ESP_Y", addBtnScreenPosition[1]);
    }

    /**
     * Id -1 marks a new timer with no stored row, which hides the delete action and makes
     * saveTimer insert instead of update.
     */
    public static Intent createIntent(Context context, int[] addBtnScreenPosition) {
        return createIntent(context, -1, addBtnScreenPosition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off the window transition so the circular reveal is the only entry animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_set_timer);

        rootLayout = findViewById(R.id.set_timer_layout);

        final Intent intent = getIntent();
        // Any id other than -1 starts the detail loader below.
        timerId = intent.getIntExtra("EI", -1);
        revealCenterX = intent.getIntExtra("ESP_X", rootLayout.getWidth() / 2);
        revealCenterY = intent.getIntExtra("ESP_Y", rootLayout.getHeight());
        // Only registers a layout listener, so the reveal itself starts after the first layout,
        // once the root has a real size.
        animateReveal();

        setupToolbar();
        initViews();
        showShowcase();

        // Restore all the views
        restoreState(savedInstanceState);

        // Skipped for a new timer. If restoreState already set dirty, onLoadFinished will drop the
        // loaded row so the restored edits stay on screen.
        if (timerId != -1) {
            LoaderManager.getInstance(this).initLoader(LOADER_SET_TIMER_DETAIL, null, this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same discard check as the toolbar's up arrow.
        confirmDiscard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_timer, menu);

        // A new timer has no row to delete, so the action is hidden.
        if (timerId == -1) {
            MenuItem deleteForever = menu.findItem(R.id.action_delete_timer_forever);
            deleteForever.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            confirmDiscard();
            return true;
        } else if (id == R.id.action_delete_timer_forever) {
            // Confirmed first; on yes any live copy held by TimerManager is reset before the row
            // is deleted, then the screen closes without setting a result.
            new MaterialDialog.Builder(this)
                    .content(R.string.text_delete_timer)
                    .positiveText(android.R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            TimerSet timerSet = TimerManager.getInstance().getTimerSetById(timerId);
                            if (timerSet != null) {
                                TimerManager.getInstance().resetTimerSet(timerSet);
                            }
                            TimerSetLoader.deleteTimerSet(SetTimerActivity2.this, timerId);
                            exitScreen();
                        }
                    })
                    .negativeText(android.R.string.no)
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when unedited, because the loader re-reads the row after recreation.
        // When dirty, every field is saved so restoreState can rebuild the screen and keep the
        // loader from overwriting it.
        if (dirty) {
            outState.putInt("EI", timerId);
            outState.putString("STATE_NAME", nameEdit.getText().toString());
            // Steps are stored with the same encoding saveTimer writes to the overview column and
            // are read back with TimerUtils.parseTimers in restoreState.
            outState.putString("STATE_NODE", TimerUtils.encodeEntries(collectNodes()));
            outState.putString("STATE_LOOP", cycleTimesText.getText().toString());
            outState.putString("STATE_VIBRATE", vibrateText.getText().toString());
            // Mapping null to Uri.EMPTY keeps toString from throwing.
            outState.putString("STATE_MUSIC_URI", (musicUri == null ? Uri.EMPTY : musicUri).toString());
            outState.putString("STATE_MUSIC_NAME", musicText.getText().toString());
            outState.putInt("STATE_SELECTED_NODE", selectedNodeIndex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result leaves the current sound unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            // Request code 2 is the one pickRingtone passes to the music picker; the choice
            // applies only when both a title and a uri came back.
            case 2:
                String name = data.getStringExtra("ump_selected_title");
                Uri uri = data.getParcelableExtra("ump_selected_uri");
                if (uri != null && name != null && uri != Uri.EMPTY) {
                    musicText.setText(name);
                    musicUri = uri;
                    dirty = true;
                }
                break;
            default:
                break;
        }
    }

    /*
     * LoaderCallback
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The uri built from timerId already names the single row, so no selection, arguments or
        // sort order are given.
        return new CursorLoader(this,
                CtContract.Timers.buildUri(timerId),
                CtContract.PROJECTION,
                null,
                null,
                null);
    }

    @Override
    @SuppressLint("PrivateResource")
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Returns on a missing or empty row, and whenever dirty is set, so user edits or restored
        // state are never replaced by stored values.
        if (data == null || !data.moveToFirst() || dirty) {
            return;
        }

        // Each stored field is copied into its view. Vibration shows as enabled when either its
        // own flag or the all-alerts flag is set; music likewise shows the stored name, otherwise
        // the silent title that saveTimer later reads as music off.
        final TimerSet set = TimerSetLoader.fromCursor(data);

        // Set name
        nameEdit.setText(set.getName());

        // Set the node list
        loadNodes(TimerUtils.toEntries(set.getOverview()));

        // Set loop times
        cycleTimesText.setText(String.valueOf(set.getCycleCount()));

        // Set vibrate
        vibrateText.setText(set.isVibrateEnabled() || set.isAllAlertsEnabled() ?
                R.string.text_enabled :
                R.string.text_disabled);

        // Set music
        musicText.setText(set.isMusicEnabled() || set.isAllAlertsEnabled() ?
                set.getMusicName() :
                getString(R.string.silent_ringtone_title));

        // Set music uri
        musicUri = set.getMusicUri();
    }

    /**
     * Nothing to release; the views keep the last loaded values.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     * CycleTimesPicker
     */
    @Override
    public void onDialogNumberSet(int referenceId, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
        // The picker has a minimum of one and hides the sign and decimal keys, so only the whole
        // part is shown; the count stays as text until saveTimer stores it.
        cycleTimesText.setText(String.valueOf(number));
        dirty = true;
    }

    /*
     * HmsPicker
     */
    @Override
    public void onDialogHmsSet(int referenceId, boolean isNegative, int hours, int minutes, int seconds) {
        // Any picked time means at least one step will exist, so the list replaces the empty hint
        // first.
        showStepList();

        // Converts to milliseconds; e.g. 1 h 2 min 3 s gives (60 + 2) × 60 + 3 = 3723 s, which is
        // 3,723,000 ms.
        long duration = ((hours * 60 + minutes) * 60 + seconds) * 1000;

        // Reference 1 comes from append actions and 2 from modify; these are the values passed to
        // showTimePicker.
        if (referenceId == 1) {
            TimeButtonsLayout node = createStepView(duration);
            // With a valid selection the new step goes right after it, e.g. selected index 2
            // inserts at 3; with -1, set by tapping the steps area, it goes to the end.
            if (selectedNodeIndex >= 0 && selectedNodeIndex < getStepCount()) {
                stepLayout.addStep(node, selectedNodeIndex + 1);
            } else {
                stepLayout.addStep(node);
            }
        } else if (referenceId == 2) {
            // Modify replaces only the time of the selected step; nothing changes if the index no
            // longer maps to a step view.
            TimeButtonsLayout stepView = getSelectedStepView();
            if (stepView != null) {
                stepView.setTime(duration, timeNodeClickListener);
            }
        }

        dirty = true;
    }

    /**
     * Builds a step view around a new node with no memo, set up the same way as in loadNodes so
     * new and loaded steps behave alike.
     */
    private TimeButtonsLayout createStepView(long duration) {
        final TimeButtonsLayout stepView = new TimeButtonsLayout(this);
        stepView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Each step gets its own transition so that changes to its own child buttons are animated.
        stepView.setLayoutTransition(new android.animation.LayoutTransition());
        stepView.setAdvancedNode(new TimerNote(duration, null), timeNodeClickListener, memoNodeClickListener);
        return stepView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        // Renaming and modifying a memo both open the memo dialog; the delete-time case also
        // brings back the empty hint when the last step is removed.
        switch (id) {
            case R.id.item_name:
            case R.id.item_modify_memo: {
                showRenameDialog();
                return true;
            }
            case R.id.item_delete_memo: {
                deleteMemo();
                return true;
            }
            case R.id.item_append_time: {
                showTimePicker(1);
                return true;
            }
            case R.id.item_modify_time: {
                showTimePicker(2);
                return true;
            }
            case R.id.item_delete_time: {
                // Removes the step at the index recorded when its popup opened.
                removeStep(selectedNodeIndex);
                dirty = true;
                if (getStepCount() == 0) {
                    showEmptyDetail();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Finds every view and wires its listener; it must run before restoreState and the loader,
     * which write into these fields.
     */
    private void initViews() {
        final FloatingActionButton fab = findViewById(R.id.fab_save);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTimer();
            }
        });

        nameEdit = findViewById(R.id.info_name);
        // The generated default is shown first and is overwritten by restored or loaded values.
        nameEdit.setText(generateDefaultName(this));
        nameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirty = true;
            }
        });
        // The tap that focuses the field fires no click, so its touch marks the edit too.
        nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dirty = true;
                }
                return false;
            }
        });

        detailText = findViewById(R.id.info_detail);
        final View detailLayout = findViewById(R.id.detail_layout);
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the selection makes the picker result append at the end of the list.
                selectedNodeIndex = -1;
                showTimePicker(1);
            }
        });
        // Offers to clear all steps only when there is at least one; the long press is consumed
        // either way.
        detailLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getStepCount() > 0) {
                    new MaterialDialog.Builder(SetTimerActivity2.this)
                            .content(R.string.text_reset_details)
                            .positiveText(android.R.string.yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    clearSteps();
                                    dirty = true;
                                }
                            })
                            .negativeText(android.R.string.no)
                            .show();
                }
                return true;
            }
        });

        stepLayout = findViewById(R.id.flexbox_step);
        // A short 100 ms transition animates steps being added and removed.
        final LayoutTransition transition = new LayoutTransition();
        transition.setDuration(100);
        stepLayout.setLayoutTransition(transition);

        cycleTimesText = findViewById(R.id.info_cycle_times);
        findViewById(R.id.cycle_times_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A minimum of one, with no sign or decimal keys, keeps the count a positive whole
                // number; the result arrives in onDialogNumberSet.
                new NumberPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setMinNumber(BigDecimal.ONE)
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .show();
            }

        });

        vibrateText = findViewById(R.id.info_enable_vibrate);
        final View vibrateLayout = findViewById(R.id.vibrate_layout);
        // Without a vibrator the row is hidden and forced to disabled, so saveTimer stores 0 for
        // it.
        if (AppUtils.hasVibrator(this)) {
            vibrateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between the two strings by comparing the current text with the enabled
                    // string.
                    vibrateText.setText(vibrateText.getText().toString().equals(
                                    getString(R.string.text_enabled)) ?
                                    R.string.text_disabled :
                                    R.string.text_enabled
                    );
                    dirty = true;
                }
            });
        } else {
            vibrateLayout.setVisibility(View.GONE);
            vibrateText.setText(getString(R.string.text_disabled));
        }

        musicText = findViewById(R.id.info_enable_music);
        final View musicLayout = findViewById(R.id.music_layout);
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("PrivateResource")
            public void onClick(View v) {
                // Passes the current sound so the picker can preselect it; the choice comes back
                // in onActivityResult.
                pickRingtone(musicUri);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void animateReveal() {
        if (AppUtils.isLollipopOrLater()) {
            rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removes itself so later layout passes do not replay the reveal.
                    v.removeOnLayoutChangeListener(this);
                    // Radius is the distance from the bottom centre to a top corner; e.g. a 1080 ×
                    // 1920 root gives hypot(540, 1920) ≈ 1994 px.
                    float radius = (float) Math.hypot(rootLayout.getWidth() / 2, rootLayout.getHeight());
                    Animator anim = ViewAnimationUtils.createCircularReveal(rootLayout, revealCenterX, revealCenterY, 0, radius);
                    rootLayout.setVisibility(View.VISIBLE);
                    anim.setDuration(getResources().getInteger(R.integer.set_timer_reveal_duration));
                    anim.start();
                }
            });
        } else {
            // Without circular reveal support the root is simply made visible.
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the reveal backwards, from full radius to zero around the same centre, then finishes;
     * saveTimer sets its result before calling this.
     */
    private void exitScreen() {
        if (AppUtils.isLollipopOrLater()) {
            float radius = (float) Math.hypot(rootLayout.getWidth() / 2, rootLayout.getHeight());
            final Animator anim = ViewAnimationUtils.createCircularReveal(rootLayout, revealCenterX, revealCenterY, radius, 0);
            anim.setDuration(getResources().getInteger(R.integer.set_timer_reveal_duration));
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hidden before finish so the full layout is not shown again once the circle
                    // has collapsed.
                    rootLayout.setVisibility(View.INVISIBLE);
                    finish();
                }
            });
            anim.start();
        } else {
            finish();
        }
    }

    /**
     * Each field is restored only when non-empty and then sets dirty, which also makes
     * onLoadFinished skip the stored row. The id falls back to the intent's value, and with no
     * saved steps the empty hint is shown.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        timerId = savedInstanceState.getInt("EI", timerId);

        String name = savedInstanceState.getString("STATE_NAME");
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
            dirty = true;
        }

        String nodes = savedInstanceState.getString("STATE_NODE");
        if (!TextUtils.isEmpty(nodes)) {
            showStepList();
            loadNodes(TimerUtils.toEntries(
                    TimerUtils.parseTimers(nodes)));
            dirty = true;
        } else {
            showEmptyDetail();
        }

        String cycleTimes = savedInstanceState.getString("STATE_LOOP");
        if (!TextUtils.isEmpty(cycleTimes)) {
            cycleTimesText.setText(cycleTimes);
            dirty = true;
        }

        String vibrate = savedInstanceState.getString("STATE_VIBRATE");
        if (!TextUtils.isEmpty(vibrate)) {
            vibrateText.setText(vibrate);
            dirty = true;
        }

        String musicUriString = savedInstanceState.getString("STATE_MUSIC_URI");
        if (!TextUtils.isEmpty(musicUriString)) {
            musicUri = Uri.parse(musicUriString);
            dirty = true;
        }

        String musicName = savedInstanceState.getString("STATE_MUSIC_NAME");
        if (!TextUtils.isEmpty(musicName)) {
            musicText.setText(musicName);
            dirty = true;
        }

        // Falls back to -1, meaning no step is selected.
        selectedNodeIndex = savedInstanceState.getInt("STATE_SELECTED_NODE", -1);
    }

    @SuppressLint("PrivateResource")
    private void pickRingtone(Uri uri) {
        // Request code 2 ties the result to onActivityResult; null becomes Uri.EMPTY for the
        // preselection, and the stream type comes from TimerManager.
        new xyz.aprildown.ringtone.UltimateMusicPicker()
                .windowTitle(getString(R.string.text_title_enable_music))
                .defaultUri(AppUtils.getRawUri(this, R.raw.default_ringtone))
                .selectUri(uri == null ? Uri.EMPTY : uri)
                .streamType(TimerManager.getInstance().getAudioType())
                .ringtone()
                .alarm()
                .music()
                .goWithActivity(SetTimerActivity2.this, 2, MusicPickerActivity.class);
    }

    @SuppressLint("PrivateResource")
    private void saveTimer() {
        // Saving needs a name, at least one step and a cycle count that is neither empty nor the
        // hint; otherwise a toast is shown and nothing is written.
        final String name = nameEdit.getText().toString().trim();
        final int stepCount = stepLayout.getChildCount();
        final String cycleTimes = cycleTimesText.getText().toString().trim();
        final String vibrate = vibrateText.getText().toString();
        final String music = musicText.getText().toString().trim();

        if (TextUtils.isEmpty(name) ||
                stepCount == 0 ||
                TextUtils.isEmpty(cycleTimes) ||
                cycleTimes.equals(getString(R.string.text_hint_empty_loops))) {
            Toast.makeText(this, R.string.text_insufficient_properties, Toast.LENGTH_LONG).show();
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("timer_name", name);
        values.put("overview", TimerUtils.encodeEntries(collectNodes()));
        values.put("cycle_time", cycleTimes);
        // The displayed strings are turned back into "1" or "0" flags here.
        values.put("enable_vibrate_and_screen", vibrate.equals(getString(R.string.text_enabled)) ? "1" : "0");
        values.put("enable_music", music.equals(getString(R.string.silent_ringtone_title)) ||
                music.equals(getString(R.string.text_disabled)) ? "0" : "1");
        values.put("music_uri", (musicUri == null ? Uri.EMPTY : musicUri).toString());
        values.put("music_name", music);

        // New timers are inserted and take the returned id; existing ones are updated through
        // their _id.
        if (timerId == -1) {
            timerId = TimerSetLoader.insertTimerSet(this, values);
        } else {
            values.put("_id", timerId);
            TimerSetLoader.updateTimerSet(this, values);
        }

        // The caller gets the saved id back under EI.
        final Intent intent = new Intent();
        intent.putExtra("EI", timerId);
        setResult(RESULT_OK, intent);

        exitScreen();
    }

    /**
     * Only TimeButtonsLayout children are collected, in layout order. This list is what is encoded and
     * stored.
     */
    private List<TimerNote> collectNodes() {
        List<TimerNote> nodes = new ArrayList<>();
        for (View view : stepLayout.getAllViews()) {
            if (view instanceof TimeButtonsLayout) {
                nodes.add(((TimeButtonsLayout) view).getAdvancedNode());
            }
        }
        return nodes;
    }

    /**
     * Replaces every step view with one per node, in list order, and makes the list visible
     * itself, so callers need not switch from the empty hint.
     */
    private void loadNodes(List<TimerNote> data) {
        showStepList();
        stepLayout.removeAllViews();
        for (final TimerNote node : data) {
            final TimeButtonsLayout stepView = new TimeButtonsLayout(this);
            stepView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            stepView.setLayoutTransition(new android.animation.LayoutTransition());
            stepView.setAdvancedNode(node, timeNodeClickListener, memoNodeClickListener);
            stepLayout.addStep(stepView);
        }
    }

    /**
     * Counts the rows in the timers table and numbers the name one past that count; e.g. three
     * stored timers give 4, and an empty or null cursor gives 1. The cursor is closed after
     * counting.
     */
    private static String generateDefaultName(Context context) {
        final Cursor cursor = context.getContentResolver().query(
                CtContract.Timers.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        int timerSetCounter = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                timerSetCounter = cursor.getCount();
            }
            cursor.close();
        }

        return String.format(
                context.getString(R.string.text_random_name_pattern),
                timerSetCounter + 1);
    }

    /**
     * Counts every child of the step layout, while collectNodes keeps only step views.
     */
    private int getStepCount() {
        return stepLayout.getChildCount();
    }

    private void clearSteps() {
        stepLayout.removeAllViews();
        showEmptyDetail();
    }

    private void removeStep(int position) {
        stepLayout.removeThisView(stepLayout.getViewAt(position));
    }

    private void showPopupMenu(View anchorView, int menuRes) {
        // Records which step owns the tapped button before the menu shows, because the menu
        // callbacks only receive the menu item.
        selectedNodeIndex = stepLayout.viewInWhichChild(anchorView);
        final PopupMenu popup = new PopupMenu(this, anchorView);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void confirmDiscard() {
        // An unedited screen closes at once; otherwise the user must confirm losing the changes.
        if (dirty) {
            new MaterialDialog.Builder(this)
                    .content(R.string.text_give_up_changes)
                    .positiveText(android.R.string.yes)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            exitScreen();
                        }
                    })
                    .negativeText(android.R.string.no)
                    .show();
        } else {
            exitScreen();
        }
    }

    private void showTimePicker(int setOrModify) {
        // The preference picks the keypad picker or the scrolling picker; both report through
        // onDialogHmsSet with the same reference, and the scrolling one always passes isNegative
        // as false.
        if (TimerManager.getInstance().getTimePickerPanel()
                .equals(getString(R.string.pref_time_picker_panel_value))) {
            new HmsPickerBuilder()
                    .setFragmentManager(getSupportFragmentManager())
                    .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                    .setReference(setOrModify)
                    .show();
        } else {
            new io.github.deweyreed.scrollhmspicker.ScrollHmsPickerBuilder(getSupportFragmentManager(),
                    new io.github.deweyreed.scrollhmspicker.ScrollHmsPickerDialog.HmsPickHandler() {
                        @Override
                        public void onHmsPick(int reference, int hours, int minutes, int seconds) {
                            onDialogHmsSet(reference, false, hours, minutes, seconds);
                        }
                    })
                    .setReference(setOrModify)
                    .setAutoStep(true)
                    .setColorSelected(R.color.colorAccent)
                    .show();
        }
    }

    /**
     * Returns null unless the selected index holds a step view.
     */
    private TimeButtonsLayout getSelectedStepView() {
        final View v = stepLayout.getViewAt(selectedNodeIndex);
        if (v != null && v instanceof TimeButtonsLayout) {
            return (TimeButtonsLayout) v;
        }
        return null;
    }

    private void deleteMemo() {
        final TimeButtonsLayout stepView = getSelectedStepView();
        if (stepView != null) {
            // Only counts as an edit when a step is selected.
            stepView.setOptionalButton("", memoNodeClickListener);
            dirty = true;
        }
    }

    private void showEmptyDetail() {
        detailText.setVisibility(View.VISIBLE);
        stepLayout.setVisibility(View.GONE);
    }

    private void showStepList() {
        detailText.setVisibility(View.GONE);
        stepLayout.setVisibility(View.VISIBLE);
    }

    private void showShowcase() {
        // The flag is written before the hint is shown, so the hint appears only the first time
        // this screen opens.
        if (!TimerManager.getInstance().hasPreference("showcase_setting")) {
            TimerManager.getInstance().setPreference("showcase_setting", true);
            TapTargetView.showFor(this,
                    TapTarget.forView(
                            findViewById(R.id.detail_layout),
                            getString(R.string.text_showcase_detail_title),
                            getString(R.string.text_showcase_detail_description)
                    ).titleTextSize(24)
                                    .outerCircleColor(android.R.color.black)
                                    .descriptionTextSize(16)
                                    .drawShadow(true)
                                    .textTypeface(Typeface.SANS_SERIF)
                                    .cancelable(true)
                                    .tintTarget(false)
                                    .targetRadius(60)
            );
        }
    }

    private void showRenameDialog() {
        final TimeButtonsLayout stepView = getSelectedStepView();
        // Prefills the dialog with the selected step's memo text, or leaves it empty when no step
        // is selected.
        final String defaultName = stepView != null ? stepView.getAdvancedNode().getText() : "";
        // With autoDismiss off, each button closes the dialog itself. The input callback runs on
        // every change and clears the field with a toast whenever TimerUtils.isPlainLabel rejects
        // the text; inputRange allows at most 10 characters.
        final MaterialDialog dialog =
                new MaterialDialog.Builder(this)
                        .autoDismiss(false)
                        .title(R.string.menu_detail_name)
                        .inputRange(0, 10)
                        .alwaysCallInputCallback()
                        .input("", defaultName, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (!TimerUtils.isPlainLabel(input.toString())) {
                                    Toast.makeText(SetTimerActivity2.this,
                                            "×××   " + TimerUtils.getDelimiterSample(),
                                            Toast.LENGTH_LONG)
                                            .show();
                                    EditText edit = dialog.getInputEditText();
                                    if (edit != null) {
                                        edit.setText("");
                                    }
                                }
                            }
                        })
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The step is looked up again when OK is pressed, and the memo is
                                // read from the field's current text.
                                TimeButtonsLayout stepView = getSelectedStepView();
                                if (stepView != null) {
                                    EditText edit = dialog.getInputEditText();
                                    if (edit != null) {
                                        stepView.setOptionalButton(
                                                edit.getText().toString(),
                                                memoNodeClickListener
                                        );
                                        dirty = true;
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                        .negativeText(android.R.string.cancel)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .build();
        final EditText input = dialog.getInputEditText();
        if (input != null) {
            // Posted so the selection runs after the dialog's field is laid out, letting typing
            // replace the prefilled memo at once.
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.selectAll();
                }
            });
        }
        dialog.show();
    }
}
