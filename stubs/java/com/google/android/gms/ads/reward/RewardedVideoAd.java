// Stand-in for Google Mobile Ads (play-services-ads, reward.RewardedVideoAd): no ad service can be
// reached here, so every load fails at once with the no-fill code, posted to the main thread as the
// real library posts its callbacks; nothing is ever loaded, and show() does nothing.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        final RewardedVideoAdListener listener = mListener;
        if (listener != null) {
            mMainHandler.post(() -> listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
