/*
 * The library's listener also has callbacks such as onAdOpened and onAdClosed.
 */
package com.google.android.gms.ads;

/** Stand-in for the ad network's listener; nothing calls it here, as no ad loads. */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
