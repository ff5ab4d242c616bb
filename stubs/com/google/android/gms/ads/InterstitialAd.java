// Stand-in for the ad service's interstitial: there is no ad network here, so a request never
// loads an ad and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * @description : interstitial stand-in, never loads an ad
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
