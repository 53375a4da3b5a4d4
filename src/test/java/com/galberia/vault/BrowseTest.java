/*
 * Robolectric tests of browsing: from the album list on the home into an album, into
 * SwipeViewScreen and back, plus the viewer's tap controls, extra last page, slideshow and
 * delete-to-trash flow. Items are added through TestSupport, and viewers are built directly from
 * intents carrying id, pos and fromTrash. The helpers reach into the pager, the toolbar title and
 * the hosted fragments to read what the user would see.
 */
package com.galberia.vault;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.galberia.vault.fragments.LastPageFragment;
import com.galberia.vault.fragments.MediaFragment;
import com.galberia.vault.fragments.PhotoFragment;
import com.galberia.vault.models.CaptureRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.galberia.vault.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static SwipeViewScreen viewer(int albumId, int position, boolean fromTrash) {
        return Robolectric.buildActivity(SwipeViewScreen.class, new Intent().putExtra("id", albumId)
                .putExtra("pos", position).putExtra("fromTrash", fromTrash)).setup().get();
    }

    private static ViewPager pager(SwipeViewScreen screen) {
        return (ViewPager) screen.findViewById(R.id.viewpager);
    }

    private static String title(SwipeViewScreen screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * LastPageFragment matches on type alone and its arguments are never read; other pages must
     * carry the requested pos argument.
     */
    private static View page(SwipeViewScreen screen, Class<?> type, int position) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && (f instanceof LastPageFragment || f.getArguments().getInt("pos") == position))
                return f.getView();
        return null;
    }

    private static ListView list(Fragment fragment) {
        View view = fragment.getView();
        // A fragment's root is either the list itself or a layout holding media_list.
        return view instanceof ListView ? (ListView) view : (ListView) view.findViewById(R.id.media_list);
    }

    private static void deleteShownItem(SwipeViewScreen screen) throws Exception {
        // Deletion may finish later, so callers wait on the title or on finishing before
        // asserting.
        screen.findViewById(R.id.action_dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void albumToViewerAndBackReloadsBothLists() throws Exception {
        for (String t : new String[]{"a", "b", "c"}) addItem(album(), t);
        ActivityController<HomeActivity> controller = unlockedHome();
        HomeActivity home = controller.get();
        Fragment albums = home.getSupportFragmentManager().findFragmentByTag("lockF")
                .getChildFragmentManager().findFragmentById(R.id.albums_container);
        // Column 1 of the row holds the album name and column 2 its item count, here the three
        // added items.
        Cursor row = (Cursor) list(albums).getAdapter().getItem(0);
        assertEquals("Captured images", row.getString(1));
        assertEquals(3, row.getInt(2));
        list(albums).performItemClick(null, 0, list(albums).getAdapter().getItemId(0));
        idle();
        Fragment media = home.getSupportFragmentManager().findFragmentByTag("detailFragment");
        assertEquals(3, list(media).getAdapter().getCount());

        // Opening the second item starts the viewer with pos 1, and the title counts from one:
        // 2/3.
        list(media).performItemClick(null, 1, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("pos", -1));
        // The home is paused and stopped as if covered by the viewer, so its later restart must
        // refresh the lists.
        controller.pause().stop();
        SwipeViewScreen screen = Robolectric.buildActivity(SwipeViewScreen.class, open).setup().get();
        assertEquals("2/3", title(screen));
        assertTrue(page(screen, PhotoFragment.class, 1) instanceof ImageView);
        assertEquals("b", screen.items.get(1).getTitle());
        pager(screen).setCurrentItem(2);
        assertEquals("3/3", title(screen));

        // An item added while the viewer is open must appear after returning: both the media list
        // and the album count go from 3 to 4, and the lock stays hidden.
        addItem(album(), "d");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.restart().start().resume();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lockView).getVisibility());
        assertEquals(4, list(media).getAdapter().getCount());
        assertEquals(4, ((Cursor) list(albums).getAdapter().getItem(0)).getInt(2));
    }

    @Test
    public void tapTogglesControlsAndTheLastPageGoesBackToTheFirst() throws Exception {
        addItem(album(), "a");
        addItem(album(), "b");
        SwipeViewScreen screen = viewer(album(), 0, false);
        View controls = screen.findViewById(R.id.framelayout);
        page(screen, PhotoFragment.class, 0).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        page(screen, PhotoFragment.class, 0).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        // With two items the pager has a third page at index 2, where the controls are hidden; its
        // first child jumps back to page 0 and shows them again.
        pager(screen).setCurrentItem(2);
        idle();
        assertEquals(View.GONE, controls.getVisibility());
        ((ViewGroup) page(screen, LastPageFragment.class, 2)).getChildAt(0).performClick();
        assertEquals(0, pager(screen).getCurrentItem());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void slideshowAdvancesAndStopsOnTheExtraPage() throws Exception {
        addItem(album(), "a");
        addItem(album(), "b");
        final SwipeViewScreen screen = viewer(album(), 1, false);
        final ImageView play = (ImageView) screen.findViewById(R.id.action_play);
        // Pressing play on the last real item leaves the play icon, so no slideshow starts there.
        play.performClick();
        assertEquals(R.drawable.ic_action_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        pager(screen).setCurrentItem(0);
        play.performClick();
        assertEquals(R.drawable.ic_action_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Started from page 0, the slideshow reaches the extra page 2, and then the icon returns
        // to play.
        waitFor(() -> pager(screen).getCurrentItem() == 2);
        waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_play);
        assertEquals(2, pager(screen).getCurrentItem());
    }

    @Test
    public void deleteMovesToTheTrashAndTheTrashDeletesForGood() throws Exception {
        for (int i = 1; i <= 10; i++) addItem(album(), "item" + i);
        final SwipeViewScreen screen = viewer(album(), 4, false);
        CaptureRecord fifth = screen.items.get(4);
        deleteShownItem(screen);
        // Deleting the fifth of ten leaves nine items, the pager on index 3 with title 4/9, and
        // one trash row.
        waitFor(() -> "4/9".equals(title(screen)));
        assertEquals(3, pager(screen).getCurrentItem());
        assertEquals(1, AlbumManager.getInstance(app()).getTrashCursor().getCount());

        HomeActivity home = unlockedHome().get();
        home.findViewById(R.id.btn_trash).performClick();
        idle();
        assertEquals(1, list(home.getSupportFragmentManager().findFragmentByTag("detailFragment")).getAdapter().getCount());

        // Album 0 with fromTrash opens the trash; the stored file survives the first delete and is
        // removed only by this second one, which also finishes the viewer.
        final SwipeViewScreen trash = viewer(0, 0, true);
        File file = fifth.getFile(app());
        assertTrue(file.exists());
        deleteShownItem(trash);
        waitFor(trash::isFinishing);
        assertFalse(file.exists());
        assertEquals(0, AlbumManager.getInstance(app()).getTrashCursor().getCount());
        // Emptying the trash leaves the album's nine remaining items untouched.
        assertEquals(9, AlbumManager.getInstance(app()).getAlbumCursor(album()).getCount());
    }
}
