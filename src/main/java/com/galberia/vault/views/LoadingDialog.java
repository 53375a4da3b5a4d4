/*
 * Builds a dialog whose only content is a ProgressBar, shown at once by display; the caller keeps
 * the returned dialog and must dismiss it.
 */
package com.galberia.vault.views;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/** A small progress dialog shown while files are worked on. */
public class LoadingDialog extends Dialog {

    /**
     * Private, so every instance comes through display and is already showing.
     */
    private LoadingDialog(Activity activity) {
        super(activity);
    }

    public static LoadingDialog display(Activity activity, boolean indeterminate, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(activity);
        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(indeterminate);
        dialog.setContentView(bar);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
