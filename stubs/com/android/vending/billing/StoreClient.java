/*
 * isOwned throws until startSetup has run, and again after dispose; the owned set is static and
 * shared by every instance.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Setup answers, nothing
 * is ever owned, and a purchase starts an activity for result that no store answers. Only a
 * test's own call to setOwnedForTest may mark an item owned.
 */
public class StoreClient {

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    private static final Set<String> owned = new HashSet<>();
    private boolean connected = false;

    public StoreClient(Context context) {
    }

    public void startSetup(SetupListener listener) {
        connected = true;
        listener.onSetupFinished(true);
    }

    public boolean isOwned(String sku) {
        if (!connected) throw new IllegalStateException("store not set up");
        return owned.contains(sku);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        try {
            activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
        } catch (Exception e) {
            Log.e("StoreClient", "no store answers here", e);
        }
    }

    public void dispose() {
        connected = false;
    }

    public static void setOwnedForTest(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }
}
