package com.calrodor.android.cyclealarm.activityfragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.adapter.TimerAdapter;
import com.calrodor.android.cyclealarm.adapter.TimerAnimationHelper;
import com.calrodor.android.cyclealarm.adapter.TimerItemDecoration;
import com.calrodor.android.cyclealarm.res.StyleableAttrs;
import com.calrodor.android.cycletimer.data.CtContract.Timers;

/**
 * A CtFragment is the timer list content pane for the Ct activity.
 */
public class CtFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String[] PROJECTION = {
			"ct._id",
			"timer_name",
			"overview",
			"cycle_time",
			"enable_music",
			"enable_vibrate_and_screen",
			"music_uri",
			"music_name"
	};

	/**
	 * An interface for TimerItem-Clicker Callback
	 *
	 * Implemented by {@link CtActivity#onUriSelected(Uri)} to give AlarmFragment
	 * the detail-information to show
	 */
	public interface UriSelectionListener {

		/**
		 * Callback for when a Timer item has been selected.
		 */
		void onUriSelected(Uri uri);
	}

	private boolean shouldScrollOnLoad;

	/**
	 * Maps the data to items.(show items)
	 */
	private TimerAdapter adapter;
	//The rv here is RecyclerView
	private RecyclerView recyclerView;

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// No selection, arguments or sort order: every row of CONTENT_URI, in the order the
		// provider returns them.
		return new CursorLoader(
				getActivity(),// context for the loader
				Timers.CONTENT_URI, // table
				PROJECTION, //projection(what columns representing information)
				null,//selection(which row--->ex:name='abc')
				null,//selectionArgs
				null//sortOrder
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		//get the recyclerView
		recyclerView = rootView.findViewById(R.id.recycler_view);
		//we use Linear LayoutManager(Vertical)
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		//show when there's no data in the list.
		View emptyView = rootView.findViewById(R.id.empty_view);
		//the adapter's content does not change the RecyclerView's size
		recyclerView.setHasFixedSize(true);

		//the adapter shows the data from the loader
		adapter =
				new TimerAdapter(getActivity(), new TimerAdapter.OnTimerClickListener() {
					// The cast throws ClassCastException unless getActivity() returns an object implementing
					// UriSelectionListener. The URI is built from the displayed name, so two
					// timers with the same name map to the same URI.
					@Override
					public void onTimerClick(View view, TimerAdapter.TimerViewHolder tvh) {
						//find the row and launch the Alarm Fragment/Activity by timerURI
						//built from the selected TimerName
						((UriSelectionListener) getActivity())
								.onUriSelected(Timers.buildUri(tvh.nameView.getText().toString()));
					}
				}, emptyView);
		//use the recyclerView to show the list
		recyclerView.setAdapter(adapter);

		//add the item decorator
		recyclerView.addItemDecoration(new TimerItemDecoration(getContext()));

		//attach the animation helper to the list
		TimerAnimationHelper animationHelper=new TimerAnimationHelper();
		ItemTouchHelper timerSwipeAnimator=new ItemTouchHelper(animationHelper);
		timerSwipeAnimator.attachToRecyclerView(recyclerView);

		return rootView;
	}

	@Override
	public void onInflate(
			Context context,
			AttributeSet attributeSet,
			Bundle savedInstanceState) {
		super.onInflate(context, attributeSet, savedInstanceState);

		//read the AlarmFragment styleable attributes.
		TypedArray a = context.obtainStyledAttributes(
				attributeSet, StyleableAttrs.AlarmFragment,
				0, 0
		);
		// Index 0 is the first attribute in StyleableAttrs.AlarmFragment; false when the layout
		// does not set it.
		shouldScrollOnLoad = a.getBoolean(
				0,
				false
		);

		// recycle the TypedArray once the values are read.
		a.recycle();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		//Clear the data.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		//Give the cursor data to the adapter
		adapter.swapCursor(data);

		// Skipped for an empty cursor, which has no first item to select.
		if (shouldScrollOnLoad && (data.getCount() != 0)) {

			/*
			the items are not drawn yet,
			so wait on the ViewTreeObserver until
			the RecyclerView has children to draw.
			*/
			recyclerView.getViewTreeObserver()
					.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Returning false cancels this frame, so drawing waits until at least
							// one child is laid out. The listener then removes itself, so
							// selection happens once per load.
							if (recyclerView.getChildCount() > 0) {
								recyclerView.getViewTreeObserver()
										.removeOnPreDrawListener(this);

								adapter.selectFirstItem(getView(), recyclerView.findViewHolderForAdapterPosition(0));

								// Lets the frame that now has children draw.
								return true;
							} else return false;
						}
					});
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

}
