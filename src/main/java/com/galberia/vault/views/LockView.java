/*
 * Inflates a PIN screen and checks entries against the PIN kept in AppPrefs. The host must call
 * setup to wire the OK button, set a listener and call startListening before any entry counts;
 * stopListening makes the button ignore taps again.
 */
package com.galberia.vault.views;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galberia.vault.AppPrefs;
import com.galberia.vault.R;

/**
 * PIN lock. With no PIN yet, the first PIN entered is saved and unlocks; a wrong PIN clears the
 * entry, counts a failed attempt and marks a new intruder.
 */
public class LockView extends FrameLayout implements View.OnClickListener {

    public interface LockListener {
        void onUnlocked();
    }

    private final AppPrefs prefs;
    private final TextView title;
    private final EditText input;
    private LockListener listener;
    /**
     * Starts false, so taps do nothing until startListening.
     */
    private boolean listening = false;

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = new AppPrefs(context);
        LayoutInflater.from(context).inflate(R.layout.view_lock, this, true);
        title = (TextView) findViewById(R.id.lock_title);
        input = (EditText) findViewById(R.id.lock_input);
    }

    public void setListener(LockListener listener) {
        this.listener = listener;
    }

    public void setup() {
        findViewById(R.id.lock_ok).setOnClickListener(this);
        reset();
    }

    public void reset() {
        input.setText("");
        // The title is chosen anew on every reset, so it turns from the new-PIN prompt to the
        // enter-PIN prompt once a PIN is saved.
        title.setText(prefs.getPin() == null ? R.string.lock_new_pin : R.string.lock_enter_pin);
    }

    public void setWallPaper(Activity activity) {
        try {
            setBackground(WallpaperManager.getInstance(activity).getDrawable());
        } catch (Throwable e) {
            // No readable wallpaper (no permission, or no wallpaper service): the plain background stays.
        }
    }

    public void startListening() {
        listening = true;
    }

    public void stopListening() {
        listening = false;
    }

    @Override
    public void onClick(View view) {
        String pin = input.getText().toString();
        // An empty entry is ignored and counts as no failed attempt.
        if (!listening || pin.isEmpty()) return;
        if (prefs.getPin() == null) {
            // The first entry becomes the PIN and then falls through to the unlock path below.
            prefs.setPin(pin);
        } else if (!prefs.getPin().equals(pin)) {
            prefs.setFailedAttempts(prefs.getFailedAttempts() + 1);
            prefs.setNewIntruder(true);
            reset();
            return;
        }
        // The entry is cleared before the callback, so a later return to this view starts empty.
        reset();
        if (listener != null) listener.onUnlocked();
    }
}
