/*
 * loadAd here needs no unit id; the library's requires one.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad network's full-screen ad, which is not rebuilt here: it counts load requests
 * and is never loaded.
 */
public class InterstitialAd {

    public static int loadRequests = 0;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loadRequests++;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
