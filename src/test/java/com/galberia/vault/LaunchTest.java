/*
 * Starts the DummyLauncher activity as the launcher would, checks that it forwards to HomeActivity
 * and finishes itself, then builds HomeActivity from that same forwarded intent. It then checks
 * that the fragment tagged lockF is a FirstFragment whose root is a visible LockView asking to
 * choose a PIN. collectTexts walks the view tree depth-first to gather the texts it checks.
 */
package com.galberia.vault;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberia.vault.fragments.FirstFragment;
import com.galberia.vault.views.LockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the app as the launcher does and prints what its first screen shows. */
    @Test
    public void launcherOpensTheLockScreen() {
        DummyLauncher launcher = Robolectric.setupActivity(DummyLauncher.class);
        // getNextStartedActivity takes the intent the launcher queued off the queue, and passing
        // it to buildActivity follows the same path a real launch would.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        View screen = home.getSupportFragmentManager().findFragmentByTag("lockF").getView();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("lockF") instanceof FirstFragment);
        assertTrue(screen instanceof LockView && screen.isShown());
        StringBuilder shown = new StringBuilder();
        collectTexts(screen, shown);
        System.out.println("First screen shows:" + shown);
        assertTrue(shown.toString().contains("Choose a PIN"));
    }

    static void collectTexts(View view, StringBuilder out) {
        // Only visible TextViews count, and EditText and Button are TextViews too. Children are
        // visited in index order, so the result reads like " [a] [b]" in screen-tree order.
        if (view instanceof TextView && view.isShown()) out.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
