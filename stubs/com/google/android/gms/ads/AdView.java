/*
 * setAdListener ignores its listener; the library's banner reports each load to it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad network's banner view, which is not rebuilt here: it counts load requests
 * and never loads an ad.
 */
public class AdView extends FrameLayout {

    public static int loadRequests = 0;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        loadRequests++;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
