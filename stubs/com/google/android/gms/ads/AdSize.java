// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads, served by no registry): the
// smart banner, full width and 32, 50 or 90 dp high on screens up to 400, up to 720, or over 720 dp
// high.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenDp = metrics.heightPixels / metrics.density;
        return Math.round((screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90) * metrics.density);
    }
}
