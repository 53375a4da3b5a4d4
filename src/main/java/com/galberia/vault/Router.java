package com.galberia.vault;

import android.os.Bundle;

/**
 * Lets HomeActivity call restoreState on the current media list, where it reloads the list.
 */
public interface Router {
    void restoreState(Bundle outState);
}
