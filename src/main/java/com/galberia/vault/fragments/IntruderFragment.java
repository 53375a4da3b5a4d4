/*
 * Shows how many unlock attempts failed, then clears both the counter and the new-intruder flag so
 * the report appears only once. Its button continues to HomeActivity's main screen.
 */
package com.galberia.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberia.vault.AppPrefs;
import com.galberia.vault.HomeActivity;
import com.galberia.vault.R;

/** How many failed unlocks there were since the last visit. */
public class IntruderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intruder, container, false);
        AppPrefs prefs = new AppPrefs(getActivity());
        ((TextView) view.findViewById(R.id.intruder_count)).setText(getString(R.string.intruder_count, prefs.getFailedAttempts()));
        // The counter is cleared as soon as the view is built, so recreating this fragment shows
        // 0.
        prefs.setFailedAttempts(0);
        prefs.setNewIntruder(false);
        view.findViewById(R.id.intruder_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).showSecondaryFragment();
            }
        });
        return view;
    }
}
