/*
 * Adds a final page to the viewer: one centred button that calls showControls on the hosting
 * SwipeViewScreen. It works only inside that activity, because getActivity is cast to it.
 */
package com.galberia.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.galberia.vault.R;
import com.galberia.vault.SwipeViewScreen;

/** The viewer's extra last page: a button back to the first item. */
public class LastPageFragment extends Fragment {

    public static LastPageFragment newInstance(int position) {
        return new LastPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        Button button = new Button(getActivity());
        button.setText(R.string.back_to_start);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SwipeViewScreen) getActivity()).showControls();
            }
        });
        // WRAP_CONTENT together with CENTER gravity keeps the button at its natural size in the
        // middle of the page.
        layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
