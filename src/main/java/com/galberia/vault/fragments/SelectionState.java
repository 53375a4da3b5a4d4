/*
 * Keeps the selected pager positions in one static list shared across the process.
 */
package com.galberia.vault.fragments;

import java.util.ArrayList;
import java.util.List;

/** The pager positions selected for import. */
public class SelectionState {
    public static List<Integer> selectedPositions = new ArrayList<>();
}
