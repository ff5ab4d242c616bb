package com.belbera.blur.photo.background.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * @description : the app's interstitial ad, requested in onResume and shown after the next
 * screen is opened
 */
public class AdManager {

    private InterstitialAd interstitialAd;

    public AdManager(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
    }

    /**
     * @description : requests an interstitial unless one is already loaded
     */
    public void loadAd() {
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * @description : shows the interstitial if one has loaded
     */
    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
