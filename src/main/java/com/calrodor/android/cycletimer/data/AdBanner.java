/*
 * Creates and loads a banner ad view unless the user has already supported the app, then moves
 * that view into a container on request. The supported flag comes from SupportDialog's
 * preferences. If the flag is set, or any step throws, adView stays null and attachTo does
 * nothing.
 */
package com.calrodor.android.cycletimer.data;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AdBanner {

	private AdView adView;

	public AdBanner(Context context) {
		try {
			if (SupportDialog.prefs.hasSupported(context)) {
				return;
			}

			MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

			adView = new AdView(context);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Throwable t) {
			// ad failures are ignored
		}
	}

	private void removeFromParent() {
		if (adView == null) {
			return;
		}

		ViewParent adContainer = adView.getParent();
		if (adContainer == null) {
			return;
		}

		// This clears every child of the old parent, not only the ad view.
		if (adContainer instanceof ViewGroup) {
			((ViewGroup) adContainer).removeAllViews();
		}
	}

	public void attachTo(ViewGroup toContainer) {
		removeFromParent();

		if (toContainer == null || adView == null) {
			return;
		}

		toContainer.addView(adView);
	}

}
