// Stand-in for Google Mobile Ads (play-services-ads, InterstitialAd). The app only makes two and
// sets their ad unit ids; it never loads or shows them.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // A second call just overwrites the id here; the real InterstitialAd throws
        // IllegalStateException, as its ad unit id can be set only once.
        mAdUnitId = adUnitId;
    }
}
