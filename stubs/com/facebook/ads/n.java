package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for a second ad network's full-screen ad, under the short name the app calls: a() load,
 * b() destroy, c() loaded?, d() show. Not rebuilt here: it never loads.
 */
public class n {

    public n(Context context, String placementId) {
    }

    public void a() {
        com.PinkiePie.DianePie();
    }

    public void b() {
    }

    public boolean c() {
        return false;
    }

    public void d() {
    }
}
