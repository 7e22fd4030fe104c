// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads, served by no registry;
// ad services are not rebuilt): there is no ad service to start, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
