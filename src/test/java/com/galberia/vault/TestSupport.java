/*
 * Shared helpers for the Robolectric tests. reset restores every static field that the app and the
 * ad and billing classes keep between tests. enterPin and unlockedHome drive the lock screen,
 * while idle and waitFor pump the main looper as background work finishes. addItem and album seed
 * the vault database, and MediaStoreProvider serves an in-memory SQLite table under MediaStore's
 * authority, so that import code querying the resolver sees the rows a test adds.
 */
package com.galberia.vault;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.StoreClient;
import com.galberia.vault.billing.PurchaseManager;
import com.galberia.vault.fragments.AlbumsFragment;
import com.galberia.vault.fragments.MediaFragment;
import com.galberia.vault.fragments.SelectionState;
import com.galberia.vault.models.CaptureRecord;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the tests: a clean state per test, unlocking, waiting, sample items. */
class TestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state outlives a test in Robolectric's sandbox, so each test starts from scratch. */
    static void reset() throws Exception {
        // Turns off CloseGuard so that resources left unclosed are not reported during tests.
        dalvik.system.CloseGuard.setEnabled(false);
        // Clears the AlbumManager singleton by reflection, so that the next getInstance builds a
        // new one for this test's application.
        Field instance = AlbumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps a static cache of path strategies per authority. Clearing it keeps
        // roots resolved for an earlier test's application from being reused.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // These are flags the app changes during a test, put back to their starting values. The ad
        // counters are static and would otherwise add up across tests.
        HomeActivity.resumeAllowed = true;
        CaptureUtils.lastClick = 0;
        SwipeViewScreen.canResume = true;
        AlbumsFragment.needsRefresh = false;
        MediaFragment.needsRefresh = false;
        SelectionState.selectedPositions.clear();
        com.google.android.gms.ads.AdView.loadRequests = 0;
        com.google.android.gms.ads.InterstitialAd.loadRequests = 0;
        com.facebook.ads.InterstitialAd.loadRequests = 0;
        // Ownership in StoreClient is a static set, so remove-ads is cleared explicitly.
        StoreClient.setOwnedForTest(PurchaseManager.SKU_REMOVE_ADS, false);
        // Grants camera and storage permissions up front, so permission checks pass without a
        // request.
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CaptureUtils.prepareDirectory(app(), false);
    }

    static void idle() {
        // Advances the main looper's clock by 20 ms, running anything posted or delayed within
        // that window; longer delays stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Types the PIN into a lock view and presses OK. */
    static void enterPin(View lockView, String pin) {
        ((EditText) lockView.findViewById(R.id.lock_input)).setText(pin);
        // performClick runs the listener at once. The idle afterwards lets any work the listener
        // posted, such as a fragment swap, finish before the caller checks.
        lockView.findViewById(R.id.lock_ok).performClick();
        idle();
    }

    /** The home, started as the launcher does and unlocked with the PIN 1234. */
    static ActivityController<HomeActivity> unlockedHome() {
        // Storing the PIN first makes the lock compare against it instead of saving a new one.
        new AppPrefs(app()).setPin("1234");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        enterPin(controller.get().getSupportFragmentManager().findFragmentByTag("lockF").getView(), "1234");
        return controller;
    }

    /** Waits for background work, running what it posts to the main thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, each time sleeping 20 ms of real time and then pumping the
        // looper: about 4 seconds in all before the final check fails with "timed out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** A stored item of the album, as an import from DCIM leaves it. */
    static CaptureRecord addItem(int albumId, String title) throws Exception {
        CaptureRecord record = new CaptureRecord();
        // The file number names the stored copy. The path records the item's origin, which an
        // export to the original place restores, and the copy holds the title text so tests can
        // tell items apart by reading them back.
        int number = CaptureUtils.nextFileNumber(app());
        record.setAlbumId(albumId);
        record.setTitle(title);
        record.setFileNumber(number + "");
        record.setPath(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + title + ".jpg").getPath());
        FileUtils.writeStringToFile(record.getFile(app()), title, "UTF-8");
        AlbumManager.getInstance(app()).insertRecord(record);
        return record;
    }

    static int album() {
        // The album is found by the captured_images string, so its id follows that resource.
        return AlbumManager.getInstance(app()).getAlbumId(app().getString(R.string.captured_images));
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Builds the activity that from last started, using that exact intent and taking it off
        // the queue.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The device's media library, the host's part: one table of images and videos. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database that lasts only as long as this
         * provider object.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        static MediaStoreProvider register() {
            MediaStoreProvider provider = new MediaStoreProvider();
            // The columns use the MediaStore names that import code reads: the path in _data, the
            // bucket, the display name and date_added in seconds.
            provider.db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                    + " _display_name TEXT, date_added INTEGER)");
            // Registered under the media authority, so resolver queries on any MediaStore URI
            // reach this one table.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
            return provider;
        }

        /** A file on the device, known to the library in that bucket. */
        File add(String bucket, String name) throws Exception {
            File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + name);
            FileUtils.writeStringToFile(file, name, "UTF-8");
            ContentValues values = new ContentValues();
            values.put("_data", file.getPath());
            values.put("bucket_id", bucket);
            values.put("_display_name", name);
            // date_added is in seconds, so files added within the same second share a value.
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert("media", null, values);
            return file;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, and selection, args and order go straight to the single table,
            // so image and video URIs alike see every row.
            return db.query("media", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes only by the id in the URI's last path segment and ignores the selection, so
            // a URI such as .../media/5 removes row 5.
            return db.delete("media", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert and update do nothing, so code that writes to the library sees no change.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
