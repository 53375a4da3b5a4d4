/*
 * Single-method callback interface, onPurchased, with no arguments or result.
 */
package com.galberia.vault.listeners;

public interface PurchaseListener {
    void onPurchased();
}
