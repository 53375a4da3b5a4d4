/*
 * Callback interface with three argument-free methods about ad purchase state.
 */
package com.galberia.vault.listeners;

public interface AdEventListener {
    void onNotPurchased();

    void onAdsRemoved();

    void onQueryFailed();
}
