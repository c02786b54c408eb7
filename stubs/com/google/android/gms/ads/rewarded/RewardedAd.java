// Stand-in for Google Mobile Ads' RewardedAd (the registry does not serve the library). Loading and showing are
// FullScreenAd's; the reward is 1 "reward", printed with the server-side verification options it was given.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private ServerSideVerificationOptions serverSideVerificationOptions;

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(adUnitId, callback, () -> new RewardedAd(adUnitId));
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        serverSideVerificationOptions = options;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(reward -> {
            ServerSideVerificationOptions options = serverSideVerificationOptions;
            System.out.println("AdMob stand-in: reward " + reward.getAmount() + " " + reward.getType()
                    + (options == null ? "" : " for user " + options.getUserId() + ", custom data " + options.getCustomData()));
            listener.onUserEarnedReward(reward);
        });
    }
}
