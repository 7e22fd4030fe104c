package com.calrodor.android.cyclealarm.activityfragment;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrodor.android.cyclealarm.R;

/**
 * The second slide of IntroActivity, with its own layout: how a timer is made.
 */
public class IntroSlide extends SlideFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_intro_slide, container, false);
	}

	@Override
	public int backgroundColor() {
		return R.color.colorPrimaryDark;
	}

	@Override
	public int buttonsColor() {
		return R.color.colorAccent;
	}
}
