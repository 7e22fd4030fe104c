package com.calrodor.android.cyclealarm.activityfragment;

import agency.tango.materialintroscreen.b_2;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.a.f;

import com.calrodor.android.cyclealarm.R;

public class IntroActivity extends b_2 {
	static {
		// A static initializer runs once when the class loads, before the first onCreate.
		f.a(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//first slide
		a(
				new agency.tango.materialintroscreen.f()
						.a(R.color.colorPrimary)
						.b(R.color.colorAccent)
						.c(R.drawable.ic_launcher5)
						.a(getString(R.string.text_first_intro_title))
						.b(getString(R.string.text_first_intro_content))
						.a()
		);

		//second slide(Intro Slide has special design)
		a(new IntroSlide());

		//third slide
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.text_third_intro_content));
		//before Android 5.0, append the extra content
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// The extra text is added only below API 21, set off by a line break.
			sb.append("\n");
			sb.append(getString(R.string.text_third_intro_content_add));
		}

		a(
				new agency.tango.materialintroscreen.f()
						.a(R.color.colorPrimary)
						.b(R.color.colorAccent)
						.c(R.drawable.vector_settings_image)
						.a(getString(R.string.text_third_intro_title))
						.b(sb.toString())
						.a()
		);

		//fourth slide
		a(
				new agency.tango.materialintroscreen.f()
						.a(R.color.colorPrimary)
						.b(R.color.colorAccent)
						.c(R.drawable.vector_pause_image)
						.a(getString(R.string.text_fourth_intro_title))
						.b(getString(R.string.text_fourth_intro_content))
						.a()
		);
	}
}
