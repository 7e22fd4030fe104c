/*
 * Shows a first-launch introduction of four slides: three built with SlideFragmentBuilder, sharing
 * the primary background and accent buttons, plus a custom IntroSlide in second place. The third
 * slide's description is assembled at runtime and is longer on versions before Lollipop. Vector
 * drawable support is turned on for the whole class before any slide is created.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.calrodor.android.cyclealarm.R;

public class IntroActivity extends MaterialIntroActivity {
	static {
		// Runs once when the class loads, so it takes effect before onCreate builds the slide
		// images.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//first slide
		addSlide(
				new SlideFragmentBuilder()
						.backgroundColor(R.color.colorPrimary)
						.buttonsColor(R.color.colorAccent)
						.image(R.drawable.ic_launcher5)
						.title(getString(R.string.text_first_intro_title))
						.description(getString(R.string.text_first_intro_content))
						.build()
		);

		//second slide(Intro Slide has special design)
		addSlide(new IntroSlide());

		//third slide
		StringBuilder sb = new StringBuilder();
		// For example, on API 19 the description is the base text, a newline, then the extra text;
		// on API 21 and later it is the base text only.
		sb.append(getString(R.string.text_third_intro_content));
		//before Android 5.0, append the extra content
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			sb.append("\n");
			sb.append(getString(R.string.text_third_intro_content_add));
		}

		addSlide(
				new SlideFragmentBuilder()
						.backgroundColor(R.color.colorPrimary)
						.buttonsColor(R.color.colorAccent)
						.image(R.drawable.vector_settings_image)
						.title(getString(R.string.text_third_intro_title))
						.description(sb.toString())
						.build()
		);

		//fourth slide
		addSlide(
				new SlideFragmentBuilder()
						.backgroundColor(R.color.colorPrimary)
						.buttonsColor(R.color.colorAccent)
						.image(R.drawable.vector_pause_image)
						.title(getString(R.string.text_fourth_intro_title))
						.description(getString(R.string.text_fourth_intro_content))
						.build()
		);
	}
}
