/*
 * An empty support fragment; it adds no members to Fragment.
 */
package com.galberia.vault.fragments;

import android.support.v4.app.Fragment;

public class PendingFragment extends Fragment {
}
