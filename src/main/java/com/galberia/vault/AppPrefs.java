/*
 * Wraps the private "vault_prefs" SharedPreferences file with typed getters and setters. Callers
 * create a new instance whenever they need one, and all instances read the same file. Writes use
 * apply, so a new value can be read back at once while the disk write happens in the background.
 */
package com.galberia.vault;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings and counters, kept in one SharedPreferences file. */
public class AppPrefs {

    /**
     * Process-wide flags held in memory rather than in the file, so they start false again in each
     * new process.
     */
    public static boolean adLoading = false;
    public static boolean adShowing = false;
    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        prefs = context.getSharedPreferences("vault_prefs", Context.MODE_PRIVATE);
    }

    public String getOldVersion() {
        return prefs.getString("old_version", null);
    }

    public void setLaunchSource(int source) {
        prefs.edit().putInt("launch_source", source).apply();
    }

    public int getUsageCount() {
        // Raised by one on each successful unlock through FirstFragment.
        return prefs.getInt("usage_count", 0);
    }

    public void addUsage() {
        prefs.edit().putInt("usage_count", getUsageCount() + 1).apply();
    }

    public boolean isAdsRemoved() {
        return prefs.getBoolean("ads_removed", false);
    }

    public void setAdsRemoved(boolean removed) {
        prefs.edit().putBoolean("ads_removed", removed).apply();
    }

    public void setLockState(int state) {
        prefs.edit().putInt("lock_state", state).apply();
    }

    public boolean hasNewIntruder() {
        return prefs.getBoolean("new_intruder", false);
    }

    public void setNewIntruder(boolean intruder) {
        prefs.edit().putBoolean("new_intruder", intruder).apply();
    }

    public int getFailedAttempts() {
        // Shown and then reset to 0 by IntruderFragment.
        return prefs.getInt("failed_attempts", 0);
    }

    public void setFailedAttempts(int attempts) {
        prefs.edit().putInt("failed_attempts", attempts).apply();
    }

    public boolean useThemedStatusBar() {
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("themed_status_bar", true);
    }

    public String getPin() {
        return prefs.getString("pin", null);
    }

    public void setPin(String pin) {
        prefs.edit().putString("pin", pin).apply();
    }

    public int nextFileNumber() {
        // The counter starts at 0, so the first call returns 1. The new value is saved before it
        // is returned, so the next call returns 2.
        int number = prefs.getInt("file_number", 0) + 1;
        prefs.edit().putInt("file_number", number).apply();
        return number;
    }

    /** The document tree on the removable card that the user granted, or null. */
    public String getCardTree() {
        // Written by FileOps.onStorageAccessResult; the mere presence of a value is what
        // FileOps.hasStorageAccess tests.
        return prefs.getString("card_tree", null);
    }

    public void setCardTree(String uri) {
        prefs.edit().putString("card_tree", uri).apply();
    }
}
