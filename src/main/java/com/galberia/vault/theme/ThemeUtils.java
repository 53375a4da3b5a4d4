/*
 * Sets the app's style on an activity and reads the primary dark colour for the status bar.
 */
package com.galberia.vault.theme;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.galberia.vault.R;

public class ThemeUtils {

    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static int getStatusBarColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimaryDark);
    }
}
