/*
 * Robolectric tests of the PIN lock. A first launch saves the PIN, and a wrong PIN records an
 * intruder that is reported once after the right PIN. Returning to HomeActivity or SwipeViewScreen
 * shows the lock again until the PIN is typed, and the launch source stored in vault_prefs follows
 * the start intent. shown() reads whatever fragment currently sits under the lockF tag, so it
 * reflects every replacement the app makes.
 */
package com.galberia.vault;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galberia.vault.fragments.FirstFragment;
import com.galberia.vault.fragments.IntruderFragment;
import com.galberia.vault.fragments.SecondaryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.galberia.vault.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("lockF");
    }

    @Test
    public void firstPinIsSavedAndOpensTheHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no PIN stored, the typed value is saved as the PIN and the home opens; that first
        // entry counts as one use.
        enterPin(shown(home).getView(), "2580");
        assertTrue(shown(home) instanceof SecondaryFragment);
        assertEquals("2580", new AppPrefs(home).getPin());
        assertEquals(1, new AppPrefs(home).getUsageCount());
    }

    @Test
    public void wrongPinCountsAnIntruderShownAfterTheRightPin() {
        new AppPrefs(app()).setPin("1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View lock = shown(home).getView();
        // An empty entry is not counted as a failed attempt.
        enterPin(lock, "");
        assertEquals(0, new AppPrefs(home).getFailedAttempts());
        // A wrong PIN keeps the lock fragment, empties the input field and flags a new intruder.
        enterPin(lock, "9999");
        assertTrue(shown(home) instanceof FirstFragment);
        assertEquals("", ((TextView) lock.findViewById(R.id.lock_input)).getText().toString());
        assertTrue(new AppPrefs(home).hasNewIntruder());

        // With an intruder flagged, the right PIN leads to IntruderFragment instead of the home.
        // Showing that fragment clears the flag, and its text reports the single wrong try.
        enterPin(lock, "1234");
        Fragment intruder = shown(home);
        assertTrue(intruder instanceof IntruderFragment);
        assertEquals("Failed unlock attempts since your last visit: 1",
                ((TextView) intruder.getView().findViewById(R.id.intruder_count)).getText().toString());
        assertFalse(new AppPrefs(home).hasNewIntruder());
        intruder.getView().findViewById(R.id.intruder_continue).performClick();
        // The continue click's fragment change takes effect only once the main looper runs.
        idle();
        assertTrue(shown(home) instanceof SecondaryFragment);
    }

    @Test
    public void returningLocksTheHomeUntilTheRightPin() {
        ActivityController<HomeActivity> controller = unlockedHome();
        HomeActivity home = controller.get();
        // A one-element array lets the anonymous PendingAction set a flag the test can read; the
        // test only checks that the action has run by the end.
        final boolean[] ran = {false};
        home.pushEntry(new HomeActivity.PendingAction() {
            @Override
            public void execute() {
                ran[0] = true;
            }
        });
        // Stopping, then restarting with a new intent, imitates leaving the app and coming back.
        // The lock overlay then shows and the content beneath turns INVISIBLE.
        controller.pause().stop();
        controller.newIntent(new Intent()).restart().start().resume();
        View overlay = home.findViewById(R.id.lockView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.framelayoutParent).getVisibility());

        // The wrong PIN 0000 leaves the overlay up and flags an intruder, which the toast after
        // the right PIN reports.
        enterPin(overlay, "0000");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        enterPin(overlay, "1234");
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.framelayoutParent).getVisibility());
        // After the overlay unlock, the intruder is reported by a toast rather than by
        // IntruderFragment, and the flag is cleared.
        assertEquals(home.getString(R.string.new_intruder_detected), ShadowToast.getTextOfLatestToast());
        assertFalse(new AppPrefs(home).hasNewIntruder());
        assertTrue(ran[0]);
    }

    @Test
    public void viewerLocksOnReturnAndIgnoresBackWhileLocked() throws Exception {
        // An item is added so the viewer has something to show for the album id.
        addItem(album(), "a");
        ActivityController<SwipeViewScreen> controller = Robolectric.buildActivity(SwipeViewScreen.class,
                new Intent().putExtra("id", album())).setup();
        SwipeViewScreen screen = controller.get();
        // A single stop and restart cycle is enough for the viewer to show its lockView. While it
        // is up, back presses do not finish the activity.
        controller.pause().stop().restart().start().resume();
        View lock = screen.findViewById(R.id.lockView);
        assertEquals(View.VISIBLE, lock.getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // The PIN is stored only after the lock has appeared, and entering it still unlocks, so
        // the stored value is read when OK is pressed.
        new AppPrefs(screen).setPin("1234");
        enterPin(lock, "1234");
        // The viewer hides its lock with GONE, while the home overlay uses INVISIBLE.
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.swipe_view_screen).getVisibility());
    }

    @Test
    public void launchSourceIsKeptUnlessFromTheLauncher() {
        // Expected launch_source codes: 0 for is_from_dialler, 1 for from_app_lock, 2 for a
        // browsable VIEW intent and 3 otherwise.
        String[] keys = {"is_from_dialler", "from_app_lock"};
        for (int i = 0; i < 2; i++) assertEquals(i, sourceAfter(new Intent().putExtra(keys[i], true)));
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("vault://open")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(2, sourceAfter(browsable));
        assertEquals(3, sourceAfter(new Intent(Intent.ACTION_VIEW)));
        // With is_dialler and is_from_launcher also present, is_from_dialler no longer gives 0;
        // the source is 3.
        assertEquals(3, sourceAfter(new Intent().putExtra("is_dialler", true).putExtra("is_from_launcher", true)
                .putExtra("is_from_dialler", true)));
    }

    private static int sourceAfter(Intent intent) {
        // Only setup is needed here. The value is read back from the vault_prefs file, where -1
        // means nothing was written.
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return app().getSharedPreferences("vault_prefs", 0).getInt("launch_source", -1);
    }
}
