package com.galberia.vault.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog subclass that adds nothing of its own to Dialog.
 */
public class DialogView extends Dialog {

    public DialogView(Context context) {
        super(context);
    }
}
