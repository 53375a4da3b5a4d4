/*
 * Builds an AlertDialog with a title, a message and two buttons, and routes both clicks to a
 * DialogListener along with the code given at construction, so one listener can tell several
 * dialogs apart. The short constructor uses the app's OK and Cancel strings. display, close and
 * setDismissible act on the wrapped dialog.
 */
package com.galberia.vault.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.galberia.vault.R;

/** A question with two answers; the listener hears the code the dialog was made with. */
public class PermissionDialog implements DialogInterface.OnClickListener {

    public interface DialogListener {
        void onDialogAction(int action);

        void onDialogDismiss(int action);
    }

    private final AlertDialog dialog;
    private final DialogListener listener;
    private final int code;

    public PermissionDialog(Context context, String title, String message, DialogListener listener, int code,
                            String positiveText, String negativeText) {
        this.listener = listener;
        this.code = code;
        // This object is the click listener for both buttons, so every click passes through
        // onClick.
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, this).setNegativeButton(negativeText, this).create();
    }

    public PermissionDialog(Context context, String title, String message, DialogListener listener, int code) {
        this(context, title, message, listener, code, context.getString(R.string.txt_ok), context.getString(R.string.txt_cancel));
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Only button clicks reach the listener; closing the dialog by back press or an outside
        // touch calls neither method.
        if (which == DialogInterface.BUTTON_POSITIVE) listener.onDialogAction(code);
        else listener.onDialogDismiss(code);
    }

    public void setDismissible(boolean dismissible) {
        // With false, back presses and outside touches no longer close the dialog.
        dialog.setCancelable(dismissible);
    }

    public void display() {
        dialog.show();
    }

    public void close() {
        dialog.dismiss();
    }
}
