/*
 * Holds one process-wide single-thread executor, so the tasks given to it run one at a time, in
 * the order they were submitted.
 */
package com.galberia.vault;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** One shared thread for work that must stay off the main thread. */
public class BackgroundExecutor {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static Executor get() {
        return EXECUTOR;
    }
}
