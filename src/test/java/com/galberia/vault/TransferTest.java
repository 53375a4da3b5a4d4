/*
 * Robolectric tests that move items out of and into the vault through the viewer, SwipeViewScreen.
 * They cover exporting to the original path, a folder or a card, sharing a temporary copy, and
 * importing chosen device photos from MediaStoreProvider. Export, share and import finish in the
 * background, so the tests wait on file or screen state with waitFor instead of asserting straight
 * after a click.
 */
package com.galberia.vault;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.galberia.vault.dialogs.ExportDialog;
import com.galberia.vault.fragments.SelectionState;
import com.galberia.vault.models.CaptureRecord;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.galberia.vault.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Export, share and import: items leaving the vault and coming into it. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static SwipeViewScreen viewer() {
        // The viewer opens the captured images album; exporting from it acts on the item shown
        // first.
        return Robolectric.buildActivity(SwipeViewScreen.class, new Intent().putExtra("id", album())).setup().get();
    }

    /** Opens the export dialog on the shown item, picks an option and presses OK. */
    private static ExportDialog export(SwipeViewScreen screen, int option) {
        screen.findViewById(R.id.action_export).performClick();
        ExportDialog dialog = (ExportDialog) ShadowDialog.getLatestDialog();
        // The option index picks by position in this array: 0 for the original place, 1 for a
        // folder, 2 for the card.
        dialog.findViewById(new int[]{R.id.option_original, R.id.option_folder, R.id.option_card}[option]).performClick();
        dialog.findViewById(R.id.b_ok).performClick();
        return dialog;
    }

    @Test
    public void exportMovesTheItemOutOfTheVault() throws Exception {
        CaptureRecord first = addItem(album(), "first");
        CaptureRecord second = addItem(album(), "second");
        final SwipeViewScreen screen = viewer();
        ExportDialog dialog = export(screen, 0);
        // The dialog shows the original path, which is the DCIM path that addItem recorded.
        assertEquals(first.getPath(), ((TextView) dialog.findViewById(R.id.export_path)).getText().toString());
        // The file appears at its original path and the vault copy is gone, so an export is a
        // move, not a copy.
        waitFor(() -> new File(first.getPath()).exists());
        assertFalse(first.getFile(app()).exists());
        // Waits until the viewer holds exactly one loaded (non-null) entry, which must be the item
        // not exported.
        waitFor(() -> screen.items.size() == 1 && screen.items.get(0) != null);
        assertEquals("second", screen.items.get(0).getTitle());
        assertEquals(1, AlbumManager.getInstance(app()).getAlbumCursor(album()).getCount());

        // A folder export of the last item writes VaultExport/second.jpg under external storage,
        // and with the album empty the viewer finishes.
        export(screen, 1);
        File exported = new File(Environment.getExternalStorageDirectory(), "VaultExport/second.jpg");
        waitFor(exported::exists);
        assertEquals("second", FileUtils.readFileToString(exported, "UTF-8"));
        waitFor(screen::isFinishing);
        assertEquals(0, AlbumManager.getInstance(app()).getAlbumCursor(album()).getCount());
    }

    @Test
    public void cardExportAsksForAccessFirst() throws Exception {
        addItem(album(), "a");
        SwipeViewScreen screen = viewer();
        export(screen, 2);
        // A card export first asks for a document tree, and until one is stored hasStorageAccess
        // stays false.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertFalse(FileOps.hasStorageAccess(screen));
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/CARD%3A");
        // Answering with a tree URI stores it as the card tree and grants access; the export then
        // goes ahead and the viewer finishes.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), new AppPrefs(screen).getCardTree());
        assertTrue(FileOps.hasStorageAccess(screen));
        waitFor(screen::isFinishing);
    }

    @Test
    public void shareHandsOnACopyAndTheNextStartCleansIt() throws Exception {
        CaptureRecord record = addItem(album(), "a");
        final SwipeViewScreen screen = viewer();
        screen.findViewById(R.id.action_share).performClick();
        // The copy for sharing is prepared in the background, so the chooser intent appears only
        // later.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT. Its stream is a content URI to a .jpg
        // copy, while the vault file stays in place.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith(".jpg"));
        // The copy sits in temp under the app's external files dir, named by the URI's last
        // segment.
        final File copy = new File(screen.getExternalFilesDir(null), "temp/" + uri.getLastPathSegment());
        assertEquals("a", FileUtils.readFileToString(copy, "UTF-8"));
        assertTrue(record.getFile(app()).exists());

        // A fresh HomeActivity start removes leftover temp copies, but not at once, hence the
        // wait.
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> !copy.exists());
    }

    @Test
    public void importMovesTheSelectedDevicePhotosIntoTheAlbum() throws Exception {
        // The provider is registered before any activity starts. The album also holds one item, so
        // the import can be seen to grow it from 1 to 2.
        MediaStoreProvider media = MediaStoreProvider.register();
        File older = media.add("bucket", "older.jpg");
        File newest = media.add("bucket", "newest.jpg");
        addItem(album(), "a");
        ActivityController<HomeActivity> controller = unlockedHome();
        HomeActivity home = controller.get();
        ListView albums = (ListView) home.getSupportFragmentManager().findFragmentByTag("lockF")
                .getChildFragmentManager().findFragmentById(R.id.albums_container).getView();
        // Clicking position 0 with the id album() opens the captured images album as
        // detailFragment.
        albums.performItemClick(null, 0, album());
        idle();
        Fragment album = home.getSupportFragmentManager().findFragmentByTag("detailFragment");
        // The import button starts the viewer over the device bucket, passing it as the string
        // extra albumID.
        album.getView().findViewById(R.id.media_import).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("bucket", open.getStringExtra("albumID"));
        // The home is stopped while the device viewer runs, as it would be behind it; the restart
        // below is where the selection is imported.
        controller.pause().stop();

        SwipeViewScreen screen = Robolectric.buildActivity(SwipeViewScreen.class, open).setup().get();
        assertEquals(2, screen.items.size());
        assertEquals(2, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
        idle();
        MenuItem check = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_select);
        String chosen = screen.items.get(0).getPath();
        // Selecting the shown item switches the icon to circle_chek and puts the count in the
        // title.
        screen.onOptionsItemSelected(check);
        assertEquals(R.drawable.circle_chek, shadowOf(check.getIcon()).getCreatedFromResId());
        assertEquals("Selected 1", screen.getTitle().toString());
        // Back leaves the viewer with one position held in the static SelectionState.
        screen.onBackPressed();

        // On return the home imports the selection. The selection is cleared, the device file and
        // its media row are deleted, and the album list grows to 2.
        controller.restart().start().resume();
        assertTrue(SelectionState.selectedPositions.isEmpty());
        assertFalse(new File(chosen).exists());
        // Exactly one of the two photos remains; the test does not fix which one the viewer showed
        // first.
        assertTrue(older.exists() ^ newest.exists());
        assertEquals(1, media.db.query("media", null, null, null, null, null, null).getCount());
        assertEquals(2, ((ListView) album.getView().findViewById(R.id.media_list)).getAdapter().getCount());
        android.database.Cursor row = AlbumManager.getInstance(app()).getAlbumCursor(album());
        // The imported item is the album cursor's last row. It keeps the device path as its
        // origin, and its stored copy holds the photo's content, which add set to the file name.
        row.moveToLast();
        CaptureRecord imported = AlbumManager.fromCursor(row);
        assertEquals(chosen, imported.getPath());
        assertEquals(new File(chosen).getName(), FileUtils.readFileToString(imported.getFile(app()), "UTF-8"));
    }
}
