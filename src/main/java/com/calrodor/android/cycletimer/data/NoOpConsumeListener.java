/*
 * Supplies one shared consume listener that ignores every result; SupportDialog passes it to
 * consumeAsync.
 */
package com.calrodor.android.cycletimer.data;

import com.android.billingclient.api.ConsumeResponseListener;

final class NoOpConsumeListener implements ConsumeResponseListener {

	public static final NoOpConsumeListener INSTANCE;

	@Override
	public final void onConsumeResponse(int responseCode, String purchaseToken) { }

	private NoOpConsumeListener() {
	}

	static {
		INSTANCE = new NoOpConsumeListener();
	}

}
