/*
 * Shows a LockView as the launch screen and handles its unlock. On unlock it counts one use, then
 * goes to the intruder report if the new-intruder flag is set, and otherwise to HomeActivity's
 * main screen.
 */
package com.galberia.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.vault.AppPrefs;
import com.galberia.vault.HomeActivity;
import com.galberia.vault.views.LockView;

/** The launch screen: the PIN lock. */
public class FirstFragment extends Fragment implements LockView.LockListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LockView lockView = new LockView(getActivity(), null);
        lockView.setListener(this);
        // setup is called before startListening, and both before the view is returned.
        lockView.setup();
        lockView.startListening();
        return lockView;
    }

    @Override
    public void onUnlocked() {
        AppPrefs prefs = new AppPrefs(getActivity());
        prefs.addUsage();
        HomeActivity home = (HomeActivity) getActivity();
        if (prefs.hasNewIntruder()) home.showCountFragment();
        else home.showSecondaryFragment();
    }
}
