// Stand-in for Google Mobile Ads (play-services-ads, MobileAds): no ad service can be reached here,
// so there is nothing to initialise, and the rewarded video ads it hands out have no ad to show.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
