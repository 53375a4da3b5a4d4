/*
 * Wraps a StoreClient for the single remove-ads item and records ownership in AppPrefs. startSetup
 * must complete successfully before the ownership checks, which report to listeners. loadAds only
 * reports what it finds, while checkRemoveAds launches the purchase flow when the item is not
 * owned. dispose releases the store client.
 */
package com.galberia.vault.billing;

import android.app.Activity;

import com.android.vending.billing.StoreClient;
import com.galberia.vault.AppPrefs;
import com.galberia.vault.HomeActivity;
import com.galberia.vault.listeners.AdEventListener;
import com.galberia.vault.listeners.AdLoadListener;
import com.galberia.vault.listeners.PurchaseListener;

/** Asks the store whether the remove-ads item is owned, and buys it. */
public class PurchaseManager {

    public static final String SKU_REMOVE_ADS = "remove_ads";
    private final StoreClient store;
    private final AppPrefs prefs;

    public PurchaseManager(Activity activity) {
        store = new StoreClient(activity);
        prefs = new AppPrefs(activity);
    }

    public void startSetup(final AdLoadListener listener) {
        store.startSetup(new StoreClient.SetupListener() {
            @Override
            public void onSetupFinished(boolean success) {
                // Setup success goes to onLoaded and failure to onFailed.
                if (success) listener.onLoaded();
                else listener.onFailed();
            }
        });
    }

    public void loadAds(AdEventListener listener) {
        try {
            // If isOwned throws IllegalStateException, the listener hears onQueryFailed instead.
            if (store.isOwned(SKU_REMOVE_ADS)) {
                // Ownership is saved before the listener is told, so isAdsRemoved already reads
                // true inside its callback.
                prefs.setAdsRemoved(true);
                listener.onAdsRemoved();
            } else {
                listener.onNotPurchased();
            }
        } catch (IllegalStateException e) {
            listener.onQueryFailed();
        }
    }

    /** Owned already: the listener hears it; else the purchase flow answers in onActivityResult. */
    public void checkRemoveAds(Activity activity, PurchaseListener listener) {
        if (store.isOwned(SKU_REMOVE_ADS)) {
            prefs.setAdsRemoved(true);
            listener.onPurchased();
        } else {
            // The purchase result comes back to the activity's onActivityResult under
            // HomeActivity.RC_REQUEST_PURCHASE.
            store.launchPurchaseFlow(activity, SKU_REMOVE_ADS, HomeActivity.RC_REQUEST_PURCHASE);
        }
    }

    public void dispose() {
        store.dispose();
    }
}
