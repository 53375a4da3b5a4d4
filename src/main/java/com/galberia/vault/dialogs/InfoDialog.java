package com.galberia.vault.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog subclass that adds nothing of its own to Dialog.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context) {
        super(context);
    }
}
