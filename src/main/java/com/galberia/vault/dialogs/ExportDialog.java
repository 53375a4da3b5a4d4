/*
 * Shows the export choices from R.layout.dialog_export and reports which one is checked. The order
 * of buttons in the radio group must match CaptureUtils.applyAction's codes 0, 1 and 2.
 */
package com.galberia.vault.dialogs;

import android.content.Context;
import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galberia.vault.R;

/** Where to export: 0 the original location, 1 a folder on the main storage, 2 the SD card. */
public class ExportDialog extends Dialog {

    private final RadioGroup options;

    public ExportDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_export);
        options = (RadioGroup) findViewById(R.id.export_options);
    }

    public void setFilePath(String path) {
        ((TextView) findViewById(R.id.export_path)).setText(path);
    }

    /** Enables or disables the options that need the SD card. */
    public void setOptionsState(boolean enabled) {
        // The original-location and card buttons are switched together, while the main-storage
        // folder option stays enabled.
        findViewById(R.id.option_original).setEnabled(enabled);
        findViewById(R.id.option_card).setEnabled(enabled);
    }

    public void setOptionsUnavailable() {
        // Both buttons are disabled, then the card button is relabelled as unavailable.
        setOptionsState(false);
        ((RadioButton) findViewById(R.id.option_card)).setText(R.string.card_unavailable);
    }

    public int getSelectedOption() {
        // The result is the checked view's index among all children of the group, so a non-button
        // child placed before a button would shift its code.
        return options.indexOfChild(findViewById(options.getCheckedRadioButtonId()));
    }
}
