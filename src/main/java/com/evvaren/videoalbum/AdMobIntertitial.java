package com.evvaren.videoalbum;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A full-screen ad between screens. One ad is loaded ahead, and each show loads the next.
 */
public class AdMobIntertitial {

    private final InterstitialAd mInterstitialAd;

    public AdMobIntertitial(Activity activity) {
        mInterstitialAd = new InterstitialAd(activity);
        loadAd();
    }

    /**
     * Shows the loaded ad, if one has arrived, and requests the next.
     */
    public void show() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            loadAd();
        }
    }

    private void loadAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
