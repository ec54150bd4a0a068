// Stand-in for the Google Mobile Ads SDK (play-services-ads), used because no package registry
// reachable here serves it. Only the members FreeCell.java calls; no network, no real ads.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
