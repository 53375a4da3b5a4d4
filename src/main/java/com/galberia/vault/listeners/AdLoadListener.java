/*
 * Callback interface with two argument-free methods about an ad load.
 */
package com.galberia.vault.listeners;

public interface AdLoadListener {
    void onLoaded();

    void onFailed();
}
