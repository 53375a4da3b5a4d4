/*
 * Robolectric tests of CaptureActivity: each capture is answered as a camera app would, then the
 * test checks the album rows in AlbumManager and the files in the CaptureUtils storage
 * directories. They cover a photo and a video stored under file numbers, a cancelled or refused
 * capture, a photo the camera put in the media library instead, and moves that fail on internal
 * storage or on a card.
 */
package com.galberia.vault;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galberia.vault.models.CaptureRecord;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.galberia.vault.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** Starts a capture and answers it as the camera app would, writing content to the given URI. */
    private static CaptureActivity capture(boolean video, String content, int result) throws Exception {
        final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("is_vid", video)).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The request must be the photo or video capture action that matches the is_vid extra.
        assertEquals(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written where the activity asked for output, in the non-copied storage
        // directory under the URI's last path segment. Null content writes nothing, as for a
        // cancelled capture.
        if (content != null)
            FileUtils.writeStringToFile(new File(CaptureUtils.getStorageDir(app(), false), output.getLastPathSegment()), content, "UTF-8");
        shadowOf(activity).receiveResult(camera.intent, result, null);
        // Finishing may happen after the result returns, so the helper waits for it.
        waitFor(activity::isFinishing);
        return activity;
    }

    private static Cursor captured() {
        return AlbumManager.getInstance(app()).getAlbumCursor(album());
    }

    @Test
    public void photoIsHashedAndStoredInTheCapturedAlbum() throws Exception {
        capture(false, "photo", Activity.RESULT_OK);
        assertEquals(app().getString(R.string.save), ShadowToast.getTextOfLatestToast());
        Cursor cursor = captured();
        assertTrue(cursor.moveToFirst());
        CaptureRecord record = AlbumManager.fromCursor(cursor);
        // The first capture gets file number 1. Its 1.jpg is gone once the bytes sit unchanged in
        // 1.bin, and the stored 32-character hash equals CaptureUtils.getFileHash of that file.
        assertEquals("1", record.getFileNumber());
        assertEquals(0, record.getCaptureType());
        assertTrue(record.getTitle().startsWith("IMG_"));
        assertEquals(32, record.getHash().length());
        assertEquals("photo", FileUtils.readFileToString(record.getFile(app()), "UTF-8"));
        assertEquals(CaptureUtils.getFileHash(record.getFile(app())), record.getHash());
        assertFalse(new File(CaptureUtils.getStorageDir(app(), false), "1.jpg").exists());

        capture(false, "second", Activity.RESULT_OK);
        assertEquals(2, captured().getCount());
        // Numbers keep counting: the second capture lands in 2.bin.
        assertTrue(new File(CaptureUtils.getStorageDir(app(), false), "2.bin").exists());
    }

    @Test
    public void videoIsStoredAsTypeOne() throws Exception {
        capture(true, "video", Activity.RESULT_OK);
        Cursor cursor = captured();
        assertTrue(cursor.moveToFirst());
        CaptureRecord record = AlbumManager.fromCursor(cursor);
        // A video is stored as type 1 with a VID_ title, and getExtension turns type 1 into mp4
        // when no path gives another extension.
        assertEquals(1, record.getCaptureType());
        assertTrue(record.getTitle().startsWith("VID_"));
        assertEquals("mp4", record.getExtension());
        assertEquals("video", FileUtils.readFileToString(record.getFile(app()), "UTF-8"));
    }

    @Test
    public void cancelledOrRefusedCaptureStoresNothing() throws Exception {
        capture(false, null, Activity.RESULT_CANCELED);
        assertEquals(0, captured().getCount());

        // With write permission denied, the activity first asks for it instead of opening the
        // camera; a denial of request 5 shows the permission toast and finishes with nothing
        // stored.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.permission_require), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(0, captured().getCount());
    }

    @Test
    public void photoSavedToTheMediaLibraryIsMovedIn() throws Exception {
        // The registered provider acts as the device media library; the camera leaves its photo
        // there, and this test writes no output file.
        MediaStoreProvider media = MediaStoreProvider.register();
        final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        File gallery = media.add("camera", "IMG_1.jpg");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(activity::isFinishing);
        // The gallery file and its media row are both gone, and 1.bin holds the gallery file's
        // contents.
        assertFalse(gallery.exists());
        assertEquals(0, media.db.query("media", null, null, null, null, null, null).getCount());
        assertEquals("IMG_1.jpg", FileUtils.readFileToString(new File(CaptureUtils.getStorageDir(app(), false), "1.bin"), "UTF-8"));
        assertEquals(1, captured().getCount());
    }

    /** A device with a card: the app's folder on it is the second of its files folders. */
    @Implements(className = "android.app.ContextImpl")
    public static class CardShadow extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File(getExternalFilesDir(type).getParentFile(), "card")};
        }
    }

    @Test
    @Config(shadows = CardShadow.class)
    public void captureThatCannotBeMovedInStoresNothingAndFinishes() throws Exception {
        // A folder already named 1.bin makes the rename to the hidden extension fail.
        new File(CaptureUtils.getStorageDir(app(), false), "1.bin").mkdirs();
        capture(false, "photo", Activity.RESULT_OK);
        // Waits for every thread declared inside CaptureActivity, so its background work has ended
        // before the row count is read.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getEnclosingClass() == CaptureActivity.class) thread.join();
        assertEquals(0, captured().getCount());

        // On a card, a folder named like the capture makes its move to the card fail.
        File card = app().getExternalFilesDirs(null)[1];
        // The card folder is marked removable and mounted, the state a card has on a real device.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, android.os.Environment.MEDIA_MOUNTED);
        // The second attempt's capture would be named 2.jpg; a folder already there blocks its
        // move, the progress dialog is closed again and no row is added.
        new File(CaptureUtils.getStorageDir(app(), true), "2.jpg").mkdirs();
        capture(false, "photo", Activity.RESULT_OK);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, captured().getCount());
    }
}
