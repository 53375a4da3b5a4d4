/*
 * loadRequests is static, shared across every instance.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for a second ad network's full-screen ad, which is not rebuilt here: it counts load
 * requests and never loads.
 */
public class InterstitialAd {

    public static int loadRequests = 0;

    public InterstitialAd(Context context, String placementId) {
    }

    public void loadAd() {
        loadRequests++;
    }

    public void destroy() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
