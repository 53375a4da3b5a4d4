package com.galberia.vault;

import android.os.Bundle;

/**
 * Lets HomeActivity call saveState on the current albums screen, where it reloads the list.
 */
public interface FragmentHost {
    void saveState(Bundle outState);
}
