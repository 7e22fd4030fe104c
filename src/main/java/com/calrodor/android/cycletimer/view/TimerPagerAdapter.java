/*
 * ViewPager adapter with one TimerSetFragment per TimerSet in TimerManager's list, which also
 * listens for timer events. instantiateItem and destroyItem put their add, attach and detach steps
 * into one shared FragmentTransaction, started on first use and committed and executed in
 * finishUpdate. Fragments are tagged with the class name plus the timer id, so a detached page is
 * reattached rather than rebuilt. fragmentCache maps timer ids to live fragments for change events
 * and refreshAll, and setPrimaryItem decides which fragment has its menu and user-visible hint
 * turned on.
 */
package com.calrodor.android.cycletimer.view;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetListener;
import com.calrodor.android.cycletimer.ui.TimerSetFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimerPagerAdapter extends PagerAdapter implements TimerSetListener {
    /**
     * android.util.ArrayMap only exists from KitKat on, so older devices fall back to a HashMap.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, TimerSetFragment> fragmentCache =
            AppUtils.isKitKatOrLater() ? new ArrayMap<>() : new HashMap<>();
    private final FragmentManager fragmentManager;
    /**
     * Open only between the first instantiate or destroy of an update pass and finishUpdate, and
     * null otherwise.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * The only fragment left visible; every other fragment is hidden when created or replaced.
     */
    private Fragment currentFragment;

    public TimerPagerAdapter(FragmentManager fragmentManager) {
        super();
        this.fragmentManager = fragmentManager;
    }

    private static void setFragmentVisible(Fragment fragment, boolean visible) {
        fragment.setMenuVisibility(visible);
        fragment.setUserVisibleHint(visible);
    }

    private List<TimerSet> getTimers() {
        return TimerManager.getInstance().getTimerSets();
    }

    @SuppressLint("CommitTransaction")
    public Fragment createFragment(@NonNull ViewGroup container, int position) {
        // Start a series of transactions
        if(fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        // position indexes TimerManager's live list and must be within its current size.
        final TimerSet timerSet = getTimers().get(position);

        // Check to see if the fragment already exists in the fragment manager
        TimerSetFragment fragment;
        // Timer id 3 gives the tag "TimerPagerAdapter3", so the same timer always maps back to the
        // same fragment.
        String tag = getClass().getSimpleName() + timerSet.getId();
        fragment = (TimerSetFragment) fragmentManager.findFragmentByTag(tag);

        //If we found the fragment, reattach it.
        if(fragment != null) {
            fragmentTransaction.attach(fragment);
            // If not, create and add it
        } else {
            fragment = TimerSetFragment.newInstance(timerSet);
            fragmentTransaction.add(container.getId(), fragment, tag);
        }

        // If the fragment is not already current, ensure that it is hidden
        if(fragment != currentFragment) {
            // New or reattached pages start hidden; setPrimaryItem shows whichever one becomes
            // current.
            setFragmentVisible(fragment, false);
        }

        // Keyed by timer id, so a fragment created again for the same timer replaces the earlier
        // entry.
        fragmentCache.put(timerSet.getId(), fragment);
        return fragment;
    }

    /**
     * Retrieve a timer at a particular position.
     * @param position The position of the timer to retrieve.
     * @return The timer at the position.
     */
    public TimerSet getTimer(int position) {
        return getTimers().get(position);
    }

    @Override
    public void onTimerAdded(TimerSet timerSet) {
        // ViewPager then calls getItemPosition on each page to find moved or removed timers.
        notifyDataSetChanged();
    }

    @Override
    public void onTimerChanged(TimerSet oldTimerSet, TimerSet newTimerSet) {
        // A timer whose page is not instantiated has no entry, so nothing is refreshed.
        final TimerSetFragment fragment = fragmentCache.get(newTimerSet.getId());

        if(fragment != null) {
            fragment.updateTimer();
            fragment.applyTimerState();
            fragment.applyTimerStateOnResume();
        }
    }

    /**
     * Updates the views for all the contained fragments.
     * @return If any fragment's timer changed in the refresh.
     */
    public boolean refreshAll() {
        boolean refresh = false;
        for(TimerSetFragment fragment : fragmentCache.values()) {
            // The non-short-circuit |= updates every fragment even after one has already reported
            // a change.
            refresh |= fragment.updateTimer();
        }
        return refresh;
    }

    @Override
    public void onTimerRemoved(TimerSet timerSetRemoved) {
        notifyDataSetChanged();
    }

    @Override
    public void onTimerSelected(TimerSet newCurrentSet) {
    }

    @Override
    @SuppressLint("CommitTransaction")
    public void destroyItem(ViewGroup container, int position, Object object) {
        final TimerSetFragment fragment = (TimerSetFragment) object;
        if(fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        // Leaving the cache stops further change events for this page, while the detached fragment
        // stays in the manager under its tag for reuse.
        fragmentCache.remove(fragment.getTimerSetId());

        fragmentTransaction.detach(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if(fragmentTransaction != null) {
            // The batch is committed even after state is saved and executed immediately, so the
            // adds and detaches take effect before this returns.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        return getTimers().size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A timer no longer in the list yields POSITION_NONE, which makes ViewPager destroy that
        // page.
        final TimerSet timerSet = ((TimerSetFragment) object).getCurrentTimer();
        int index = getTimers().indexOf(timerSet);
        return (index == -1) ? POSITION_NONE : index;
    }

    @NonNull
    @SuppressLint("CommitTransaction")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createFragment(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        // Visibility is only toggled when the primary page actually changes.
        if(fragment != currentFragment) {
            if(currentFragment != null) {
                setFragmentVisible(currentFragment, false);
            }
            currentFragment = fragment;
            setFragmentVisible(currentFragment, true);
        }
    }
}
