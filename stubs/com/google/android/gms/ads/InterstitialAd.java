package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ad network's full-screen ad, which is not rebuilt here: it is never loaded. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }
}
