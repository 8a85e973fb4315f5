// Stand-in for Google Mobile Ads (play-services-ads, reward.RewardItem): only a parameter type of
// RewardedVideoAdListener.onRewarded; the app reads nothing from it, and the stand-in never rewards.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
