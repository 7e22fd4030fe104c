/*
 * Shows one timer set as a card page. The set id arrives in the arguments, a CursorLoader reads
 * the stored row, and onLoadFinished fills in the title, the step chips and the cycle label. Live
 * progress is fetched from TimerManager by id, and taps on the time, the cycle count, the add
 * button, a step chip and the swipe gesture all send their change back to TimerManager. The public
 * methods updateTimer, applyTimerState and applyTimerStateOnResume redraw the page from that live
 * state. updateTimer compares the state with lastState, so colors and the add button change only
 * on transitions.
 */
package com.calrodor.android.cycletimer.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.calrodor.android.cycletimer.view.DeletableFrameLayout;
import com.calrodor.android.cycletimer.view.StepLayout;
import com.calrodor.android.cycletimer.view.TimeButtonsLayout;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Loading a timer set by timer set id.
 * Any time setting and starting operation must query the current timer from [TimerManager].
 */
public class TimerSetFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        NumberPickerDialogFragment.NumberPickerDialogHandlerV2,
        StepLayout.OnStepStateChangeListener {

    private TextView titleView;
    private TextView cycleTimeView;
    private DeletableFrameLayout deletableLayout;
    private HorizontalScrollView scrollView;
    private StepLayout stepLayout;
    private TextView timerView;
    /**
     * Shown only while the set is running, paused or expired; updateTimer and resetTimer toggle
     * it.
     */
    private Button addButton;
    // nullable
    private MaterialProgressBar progressBar;

    // The timer state last time this fragment was shown to user.
    private int lastState = TimerSet.IDLE;
    // It is always set before loader finishes
    private int timerSetId = -1;
    /**
     * Mirrors the quick-change setting read in onStart; when false, taps on the time, the cycle
     * count and the step chips are ignored, while the add-minute button still works.
     */
    private boolean clickable = true;
    /**
     * Shared by every step chip for both of its click targets; it drops the step that contains the
     * tapped view and hands the resulting set to TimerManager.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!clickable) return;

            TimerManager manager = TimerManager.getInstance();
            TimerSet oldTimerSet = getCurrentTimer();
            // Nothing happens once the manager no longer has this set.
            if (oldTimerSet == null) return;
            // viewInWhichChild maps the tapped view to the index of the step that contains it, and
            // that index is the step to drop.
            TimerSet newTimerSet = oldTimerSet.withoutStep(
                    stepLayout.viewInWhichChild(v));
            manager.updateTimerSet(newTimerSet);
        }
    };

    /**
     * Only the id goes into the arguments; the fragment reloads the row from the provider and
     * fetches live state from TimerManager by that id.
     */
    public static TimerSetFragment newInstance(TimerSet timerSet) {
        final TimerSetFragment f = new TimerSetFragment();

        final Bundle argument = new Bundle();
        argument.putInt("timer_set_id", timerSet.getId());
        f.setArguments(argument);

        return f;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        View view = getView();
        // The card stays hidden until onLoadFinished makes it visible again.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof CardView) {
                // Avoid small black square appears accidentally
                ((View) parent).setVisibility(View.INVISIBLE);
            }
        }
        // Queries the single row named by timerSetId in the URI, with the contract's projection
        // and no selection or sort.
        return new CursorLoader(getActivity(),
                CtContract.Timers.buildUri(timerSetId),
                CtContract.PROJECTION, null, null, null);
    }

    /**
     * Set cycle count
     */
    @Override
    public void onDialogNumberSet(int reference, BigInteger number,
                                  double decimal, boolean isNegative, BigDecimal fullNumber) {
        TimerManager manager = TimerManager.getInstance();
        TimerSet oldTimerSet = getCurrentTimer();
        if (oldTimerSet == null) return;
        // The picked number is the new cycle count. For example, picking 3 passes 3.
        TimerSet newTimerSet = oldTimerSet.withCycleCount(number.intValue());
        manager.updateTimerSet(newTimerSet);
    }

    @Override
    public void onStepStateChanged(int step, boolean isCurrent) {
        // Colors a step chip with the theme accent when it is the current step and with the dark
        // primary color otherwise; indexes without a chip are ignored.
        View view = stepLayout.getViewAt(step);
        if (view == null || !(view instanceof TimeButtonsLayout)) return;

        TimeButtonsLayout buttonsLayout = (TimeButtonsLayout) view;
        Context context = getContext();
        if (context == null) return;

        buttonsLayout.setBackgroundColor(AppUtils.getThemeColor(context,
                isCurrent ? R.attr.colorAccent
                        : R.attr.colorPrimaryDark));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Check data
        if (data == null || !data.moveToFirst()) return;

        View view = getView();
        if (view != null) {
            // Show self
            ViewParent parent = view.getParent();
            if (parent instanceof CardView) {
                ((View) parent).setVisibility(View.VISIBLE);
            }
        }

        // The cursor supplies the stored definition (name, steps, cycle count); the running
        // progress comes from TimerManager below.
        TimerSet timerSet = TimerSetLoader.fromCursor(data);

        titleView.setText(timerSet.getName());

        // Set steps
        populateSteps(TimerUtils.toEntries(timerSet.getOverview()));

        TimerSet currentTimerSet = getCurrentTimer();

        // With no live set, or an idle one, the page shows its resting view: cycle 1 of the stored
        // count (0/0 if the count is not positive), the first step, zero time and a full bar.
        if (currentTimerSet == null || currentTimerSet.isIdle()) {
            updateCycleText(1, timerSet.getCycleCount());
            scrollToCurrentStep(null);
            setTimerText(0);
            setProgress(100);
        } else {
            updateCycleLabel(currentTimerSet);
            scrollToCurrentStep(currentTimerSet);

            if (currentTimerSet.isExpired()) {
                // Set remaining text and progress bar
                setTimerText(currentTimerSet.getRemainingMillis());
                updateProgress(currentTimerSet);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null) return;

        // getInt returns 0 when the key is missing, not -1, and the loader starts for any id other
        // than -1.
        timerSetId = arguments.getInt("timer_set_id");
        if (timerSetId != -1) {
            // Uses loader id 1; initLoader reuses an existing loader with that id after
            // recreation.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_timer_set_fragment, container, false);

        // Declare view
        titleView = root.findViewById(R.id.text_title);
        cycleTimeView = root.findViewById(R.id.text_cycle_time);
        cycleTimeView.setOnClickListener(this);
        scrollView = root.findViewById(R.id.scroll_view);
        stepLayout = root.findViewById(R.id.flexbox_view);
        // A short 100 ms transition animates chips as they are added or removed.
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(100);
        stepLayout.setLayoutTransition(transition);
        stepLayout.setOnStepStateChangeListener(this);
        timerView = root.findViewById(R.id.text_timer);
        timerView.setOnClickListener(this);
        addButton = root.findViewById(R.id.btn_add_min);
        addButton.setOnClickListener(this);
        // The swipe gesture is set up only when the root is a DeletableFrameLayout; swiping resets
        // the set's progress through TimerManager.
        if (root instanceof DeletableFrameLayout) {
            deletableLayout = (DeletableFrameLayout) root;
            deletableLayout.setTouchCallback(new DeletableFrameLayout.OnSwipeDeleteListener() {
                @Override
                public void onDelete() {
                    TimerSet currentTimerSet = getCurrentTimer();
                    if (currentTimerSet != null) {
                        TimerManager.getInstance().resetTimerSet(currentTimerSet);
                    }
                    // The page slid off the top; it comes back showing the reset set.
                    deletableLayout.setY(0);
                }
            });
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Apply settings since they may be changed in setting
        final TimerManager timerManager = TimerManager.getInstance();

        clickable = timerManager.isQuicklyChangeEnabled();
        timerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, timerManager.getTimeSize());
        // The swipe gesture is switched on or off by writing the layout's public flag.
        deletableLayout.enabled = timerManager.isSwipeToDeleteEnabled();
        // Find or inflate the optional progress bar
        if (timerManager.isTimingBarEnabled()) {
            // The bar is looked up before the stub because the ViewStub is replaced once inflated;
            // a later onStart finds no stub and must reuse the bar already inflated.
            progressBar = deletableLayout.findViewById(R.id.progressTimingBar);

            if (progressBar == null) {
                ViewStub stub = deletableLayout.findViewById(R.id.stubTimingBar);
                if (stub != null) {
                    progressBar = (MaterialProgressBar) stub.inflate();
                }
            }
        }
    }

    /**
     * Rebuilds every chip from scratch, one TimeButtonsLayout per note, each wired to the shared
     * removal listener for both click targets.
     */
    private void populateSteps(List<TimerNote> notes) {
        stepLayout.removeAllViews();

        for (TimerNote note : notes) {
            TimeButtonsLayout step = new TimeButtonsLayout(getContext());
            // Set layout params
            step.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // Set layout change animation
            step.setLayoutTransition(new LayoutTransition());
            // Bind step layout
            step.setAdvancedNode(note, clickListener, clickListener);
            stepLayout.addStep(step);
        }

        // Remove last arrow
        View lastView = stepLayout.getViewAt(notes.size() - 1);
        if (lastView != null && lastView instanceof TimeButtonsLayout) {
            View arrowView = lastView.findViewWithTag("ARROW_TAG");
            if (arrowView != null) {
                arrowView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the step in the layout, then clamps the index to the last chip for scrolling: with 4
     * chips, step 6 scrolls to chip 3. The scroll is posted so it runs after layout, when getLeft
     * has its final value.
     */
    private void scrollToStep(final int step) {
        int count = stepLayout.getChildCount();
        if (count == 0) return;

        stepLayout.setStep(step);

        int showView = step >= count ? count - 1 : step;
        final View view = stepLayout.getViewAt(showView);

        if (view == null) return;
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // view.getLeft() is the scroll distance
                scrollView.smoothScrollTo(view.getLeft(), 0);
            }
        });
    }

    /**
     * Handles the time text, the cycle label and the add-minute button; nothing happens once
     * TimerManager no longer has this set.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        TimerSet currentTimerSet = getCurrentTimer();

        if (currentTimerSet == null) return;

        switch (id) {
            case R.id.text_cycle_time:
                // Opens a whole-number picker with minimum 1 and the current count preselected;
                // the result comes back through onDialogNumberSet because this fragment is the
                // target.
                if (!clickable) return;
                // Set Cycle
                new NumberPickerBuilder()
                        .setFragmentManager(getFragmentManager())
                        .setTargetFragment(this)
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setMinNumber(BigDecimal.ONE)
                        .setCurrentNumber(BigDecimal.valueOf(getCurrentTimer().getCycleCount()))
                        .setPlusMinusVisibility(View.INVISIBLE).setDecimalVisibility(View.INVISIBLE).show();
                break;
            case R.id.text_timer:
                if (!clickable) return;
                // A tap on the time acts only while RUNNING, PAUSED or RESET; other states ignore it.
                switch (currentTimerSet.getState()) {
                    case TimerSet.RUNNING:
                        TimerManager.getInstance().pauseTimer(currentTimerSet);
                        break;
                    case TimerSet.PAUSED:
                    case TimerSet.RESET:
                        TimerManager.getInstance().startTimer(currentTimerSet);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btn_add_min:
                // Adding a minute applies only to a set in progress: running, paused or expired.
                if (currentTimerSet.isRunning() || currentTimerSet.isExpired() || currentTimerSet.isPaused()) {
                    TimerManager.getInstance().addMinute(currentTimerSet);
                }
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateCycleLabel(TimerSet timerSet) {
        if (timerSet == null) {
            cycleTimeView.setText("0/0");
        } else {
            cycleTimeView.setText(String.valueOf(timerSet.getCurrentCycle() + 1) + "/"
                    + timerSet.getCycleCount());
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateCycleText(int cycles, int count) {
        if (count <= 0) cycles = 0;
        cycleTimeView.setText(String.valueOf(cycles) + "/" + String.valueOf(count));
    }

    private void scrollToCurrentStep(TimerSet timerSet) {
        int step = timerSet == null ? 0 : timerSet.getCurrentStep();
        scrollToStep(step);
    }

    /**
     * Remaining time over total duration as a percentage, computed in float before truncation:
     * 30000 of 120000 ms gives 25, where integer division would give 0.
     */
    private void updateProgress(TimerSet timerSet) {
        setProgress((int) ((float) timerSet.getRemainingMillis() /
                timerSet.getDurationMillis() * 100));
    }

    private void setProgress(int progress) {
        // Does nothing when the timing bar is disabled and was never inflated.
        if (progressBar == null) return;
        progressBar.setProgress(progress);
    }

    private void setTimerText(long millis) {
        timerView.setText(TimerUtils.formatDuration(millis));
    }

    /**
     * Looks the set up by id on every call, so callers get TimerManager's current copy; callers
     * treat null as the set being gone.
     */
    public TimerSet getCurrentTimer() {
        return TimerManager.getInstance().getTimerSetById(timerSetId);
    }

    public int getTimerSetId() {
        return timerSetId;
    }

    /**
     * Scrolls to the live step for a running or expired set and restores the resting view for an
     * idle one; paused and reset sets keep their current display.
     */
    public void applyTimerStateOnResume() {
        TimerSet timerSet = getCurrentTimer();
        if (timerSet.isRunning() || timerSet.isExpired()) {
            scrollToCurrentStep(timerSet);
        } else if (timerSet.isIdle()) {
            // Reset timer
            resetTimer(timerSet);
        }
    }

    /**
     * Refreshes only the cycle label while running, and restores the resting view when idle.
     */
    public void applyTimerState() {
        TimerSet timerSet = getCurrentTimer();
        if (timerSet.isRunning()) {
            updateCycleLabel(timerSet);
        } else if (timerSet.isIdle()) {
            resetTimer(timerSet);
        }
    }

    private void resetTimer(TimerSet timerSet) {
        // Puts the page in its resting look: zero time, full bar, normal color, full opacity and a
        // hidden add button.
        setTimerText(0);
        setProgress(100);
        // Reset timer view color and alpha
        Context context = getContext();
        if (context != null) {
            timerView.setTextColor(AppUtils.getThemeColor(context,
                    R.attr.Timer_TextColorPrimary));
        }
        timerView.setAlpha(1);
        addButton.setVisibility(View.GONE);
        // Resetting to IDLE makes the next updateTimer in any other state re-apply the button and
        // text color.
        lastState = TimerSet.IDLE;
        updateCycleLabel(timerSet);
        scrollToCurrentStep(timerSet);
    }

    /**
     * Update the layout.
     *
     * @return True if the timer set is not idle.
     */
    public boolean updateTimer() {
        // Returns false without touching any view when the set is gone or idle; past this check
        // the final return is always true.
        TimerSet timerSet = getCurrentTimer();
        if (timerSet == null) {
            return false;
        } else if (timerSet.isIdle()) {
            return false;
        }

        setTimerText(timerSet.getRemainingMillis());
        updateProgress(timerSet);

        // Flash the text while expired
        long now = SystemClock.elapsedRealtime();
        // The flash phase comes from the elapsed clock: during the first 500 ms of each second an
        // expired time is hidden. For example, 12345 ms elapsed gives 345, so the text is hidden.
        long ms = now % 1000;
        boolean halfFlash = ms < 500;

        timerView.setAlpha(timerSet.isExpired() && halfFlash ? 0f : 1f);

        // Colors and the add button change only when the state differs from lastState, so repeated
        // calls in one state skip this work.
        if (timerSet.getState() != lastState) {
            lastState = timerSet.getState();

            Context context = getContext();
            switch (lastState) {
                case TimerSet.RUNNING:
                case TimerSet.PAUSED:
                    addButton.setVisibility(View.VISIBLE);

                    if (context != null) {
                        timerView.setTextColor(AppUtils.getThemeColor(context,
                                R.attr.Timer_TextColorPrimary));
                    }
                    break;
                // Expired time is drawn in the accent color, while running and paused use the
                // primary timer color.
                case TimerSet.EXPIRED:
                    addButton.setVisibility(View.VISIBLE);

                    if (context != null) {
                        timerView.setTextColor(AppUtils.getThemeColor(context,
                                R.attr.colorAccent));
                    }
                    break;
                case TimerSet.RESET:
                case TimerSet.IDLE:
                    addButton.setVisibility(View.GONE);

                    if (context != null) {
                        timerView.setTextColor(AppUtils.getThemeColor(context,
                                R.attr.Timer_TextColorPrimary));
                    }
                    break;
                default:
                    break;
            }
        }

        return !timerSet.isIdle();
    }

}
