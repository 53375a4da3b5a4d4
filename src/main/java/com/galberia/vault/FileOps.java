/*
 * File and storage helpers for moving media into and out of the vault and for reaching a removable
 * card. getStorageState classifies the storage a file is on. On a card, access is granted once
 * through the document-tree picker that requestStorageAccess starts; onStorageAccessResult saves
 * the chosen tree in AppPrefs, where hasStorageAccess and CaptureUtils.applyAction read it later.
 * moveFile and scanMediaFile are used together when a file leaves the vault.
 */
package com.galberia.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class FileOps {

    /**
     * The request code the calling activity matches in onActivityResult to route the picker's
     * result here.
     */
    public static final int RC_STORAGE_ACCESS = 4242;

    /** A cursor on the newest image (type 0) or video (1) added since then, or null. */
    public static Cursor queryLatestMedia(int type, Context context, long sinceMillis) {
        // DATE_ADDED is in seconds, so sinceMillis is divided by 1000 (1,500,000 ms gives 1500);
        // passing 0 matches any time.
        Cursor cursor = context.getContentResolver().query(CaptureUtils.mediaUri(type),
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID},
                MediaStore.Images.Media.DATE_ADDED + " >= ?", new String[]{String.valueOf(sinceMillis / 1000)},
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The cursor is returned on its first, newest row, and the caller must close it.
        if (cursor != null && cursor.moveToFirst()) return cursor;
        // An empty cursor is closed here and null is returned.
        if (cursor != null) cursor.close();
        return null;
    }

    public static boolean deleteMediaFile(Context context, File file) {
        return file.delete();
    }

    /** Renames, or copies and deletes where a rename cannot cross storages. */
    public static boolean moveFile(Context context, File source, File target) {
        // The parent folder is made first, because both renameTo and copyFile need it to exist.
        target.getParentFile().mkdirs();
        // A rename only succeeds within one filesystem; otherwise the code falls through to copy
        // and delete.
        if (source.renameTo(target)) return true;
        try {
            FileUtils.copyFile(source, target);
            // The result is that of the delete, so a copy whose source could not be removed
            // reports false.
            return source.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void scanMediaFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    /** Renames "name.any" to "name" + extension in the same folder. */
    public static boolean renameWithExtension(Context context, File file, String extension) {
        String name = file.getName();
        // Only the part after the last dot is replaced, so "photo.tar.gz" with ".jpg" gives
        // "photo.tar.jpg"; the extension must include its dot.
        if (name.contains(".")) name = name.substring(0, name.lastIndexOf('.'));
        return file.renameTo(new File(file.getParentFile(), name + extension));
    }

    /**
     * 0 on the main storage; on a removable card: 1 this Android cannot grant access, 2 access not
     * granted yet, 3 access granted, 4 card not mounted.
     */
    public static int getStorageState(Context context, File file) {
        // Any path under primary storage counts as main storage.
        if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) return 0;
        // Document-tree access exists from Lollipop (API 21).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return 1;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file))) return 4;
        // Access is judged only by whether a tree was saved; the permission itself is not checked
        // again.
        return hasStorageAccess(context) ? 3 : 2;
    }

    public static boolean hasStorageAccess(Context context) {
        return new AppPrefs(context).getCardTree() != null;
    }

    public static void requestStorageAccess(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RC_STORAGE_ACCESS);
    }

    /** Keeps the document tree that the user granted; false when none came back. */
    public static boolean onStorageAccessResult(Activity activity, Intent data) {
        if (data == null || data.getData() == null) return false;
        Uri tree = data.getData();
        try {
            // Persisting the grant keeps access across restarts. A failure here is only logged,
            // and the tree is saved anyway.
            activity.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AppPrefs(activity).setCardTree(tree.toString());
        // True whenever a tree came back, even if persisting the grant failed.
        return true;
    }

    /** Makes a copy known to the media library again. */
    public static void restoreFile(Context context, File file) {
        scanMediaFile(context, file);
    }
}
