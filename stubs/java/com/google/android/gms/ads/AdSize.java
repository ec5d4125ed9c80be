// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not served here): a banner size in dp.
// getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width) is the SDK's adaptive banner
// size; the stand-in gives the banner a fixed height of 50 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
