// Stand-in for the Google Mobile Ads SDK, which no machine here can reach: called members only.
// A load answers with a blank ad whose show() is dismissed at once. A test may set
// answer to FAIL (no fill) or NONE (the load never answers).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    public enum Answer { LOAD, FAIL, NONE }

    public static Answer answer = Answer.LOAD;
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        Log.i("Ads", "load " + adUnitId + ": " + answer);
        if (answer == Answer.LOAD) {
            loadCallback.onAdLoaded(new InterstitialAd());
        } else if (answer == Answer.FAIL) {
            loadCallback.onAdFailedToLoad(new LoadAdError());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        Log.i("Ads", "show");
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
