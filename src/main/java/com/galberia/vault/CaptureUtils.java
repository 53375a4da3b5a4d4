/*
 * Static helpers for the vault's files and for the device media library. Stored files live in
 * getStorageDir's folder and are named by file number, with thumbnails as "<n>.thumb", and the
 * numbers come from AppPrefs.nextFileNumber. loadRecords reads device media into unsaved
 * CaptureRecord objects for import, and applyAction moves a stored file back out of the vault and
 * drops its record through AlbumManager. Throughout, a media type of 1 means video and any other
 * value means image.
 */
package com.galberia.vault;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.galberia.vault.models.CaptureRecord;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CaptureUtils {

    public static long lastClick = 0;

    public static void prepareDirectory(Context context, boolean sdCard) {
        File dir = getStorageDir(context, sdCard);
        if (dir == null) return;
        try {
            // mkdirs and createNewFile return false, rather than throwing, when the folder or the
            // marker already exists, so repeated calls leave things unchanged.
            dir.mkdirs();
            // A ".nomedia" file makes the media scanner skip this folder, so vault contents stay
            // out of galleries.
            new File(dir, ".nomedia").createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The vault's folder: a hidden folder on the main external storage (not the app's files
     * folder, which HomeActivity cleans at each start), or the app's folder on a removable card
     * (null when there is none).
     */
    public static File getStorageDir(Context context, boolean sdCard) {
        // On main storage a path is always returned, even before the folder exists;
        // prepareDirectory creates it.
        if (!sdCard) return new File(Environment.getExternalStorageDirectory(), ".vault");
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 of getExternalFilesDirs is primary storage, so the search starts at 1; entries
        // can be null when a volume is unavailable.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) return dirs[i];
        }
        return null;
    }

    public static boolean isCopyNeeded(Context context) {
        File card = getStorageDir(context, true);
        // True only when a removable card is found and it is mounted.
        return card != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(card));
    }

    public static int nextFileNumber(Context context) {
        return new AppPrefs(context).nextFileNumber();
    }

    public static String getFileHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // The file is read in 8 KB chunks so large videos are hashed without loading them
            // whole; the loop ends when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the 16-byte digest gives a
            // 32-character string.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure gives null, which importSelected stores as the hash.
            return null;
        }
    }

    public static String getDefaultTitle(int type, Context context) {
        // Type 1 gives "VID_" and any other type "IMG_", followed by the current date and time as
        // yyyyMMdd_HHmmss; Locale.US keeps the digits ASCII.
        return (type == 1 ? "VID_" : "IMG_") + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static File getThumbnailFile(Context context, String fileNumber) {
        // Thumbnails always go in the main-storage folder, wherever the record's own file is kept.
        return new File(getStorageDir(context, false), fileNumber + ".thumb");
    }

    public static void saveThumbnail(Context context, Bitmap thumbnail, int fileNumber) {
        // fileNumber + "" gives the same name that getThumbnailFile builds from the String form,
        // so 7 writes "7.thumb".
        try (OutputStream out = new FileOutputStream(getThumbnailFile(context, fileNumber + ""))) {
            // PNG is lossless, so the quality value 100 has no effect.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Uri mediaUri(int type) {
        // Shared by loadRecords, queryLatestMedia and deleteFromMediaStore, so each type maps to
        // the same library table everywhere.
        return type == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static void deleteFromMediaStore(int type, long id, Context context) {
        try {
            // Removes the library row for that id; failures are only logged.
            context.getContentResolver().delete(ContentUris.withAppendedId(mediaUri(type), id), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getThumbnail(int type, Context context, long id) {
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Video.Thumbnails.MINI_KIND, null);
    }

    public static String newFileName(Context context) {
        // A millisecond timestamp, so two names differ as long as they are made at least 1 ms
        // apart.
        return "VAULT_" + System.currentTimeMillis();
    }

    /**
     * Moves the record's stored file out of the vault under its title and extension: 0 to its
     * original location, 1 to a folder on the main storage, 2 to the card's granted document tree.
     * The media library learns of it and the record goes.
     */
    public static void applyAction(int action, Context context, CaptureRecord record) {
        // The exported name is the title plus the extension, so a title "IMG_1" and extension
        // "jpg" give "IMG_1.jpg".
        String name = record.getTitle() + "." + record.getExtension();
        File source = record.getFile(context);
        File target = null;
        try {
            if (action == 2) {
                // Action 2 writes through the granted card tree, since plain File access cannot
                // write there; any exception in the block is logged and removeRecord is skipped,
                // so the record stays.
                DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(new AppPrefs(context).getCardTree()));
                DocumentFile document = tree.createFile(record.getCaptureType() == 1 ? "video/mp4" : "image/jpeg", name);
                try (OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
                    FileUtils.copyFile(source, out);
                }
                // The source is deleted only after try-with-resources has closed the output
                // stream.
                source.delete();
            } else {
                // Action 0 puts the file back at its recorded original path; any other value sends
                // it to a VaultExport folder on main storage.
                target = action == 0 ? new File(record.getPath())
                        : new File(Environment.getExternalStorageDirectory(), "VaultExport/" + name);
                // A failed move returns before removeRecord, so the record still points at the
                // stored file.
                if (!FileOps.moveFile(context, source, target)) return;
                // Scanning the moved file makes it appear in galleries again.
                FileOps.scanMediaFile(context, target);
            }
            AlbumManager.getInstance(context).removeRecord(record);
        } catch (Exception e) {
            Log.e("applyAction", "export failed", e);
        }
    }

    /** The device's media of one bucket, as records that are not in the vault. */
    public static ArrayList<CaptureRecord> loadRecords(int type, String bucketId, Context context) {
        ArrayList<CaptureRecord> records = new ArrayList<>();
        // The columns are read by position below: 0 is the library id, 1 the file path, 2 the
        // display name. The Images column constants also serve for video, since both tables use
        // the same column names.
        Cursor cursor = context.getContentResolver().query(mediaUri(type),
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // The query can return null, which gives an empty list.
        if (cursor == null) return records;
        while (cursor.moveToNext()) {
            CaptureRecord record = new CaptureRecord();
            String name = cursor.getString(2);
            // This is the media library's id, not a vault row id; importSelected deletes the
            // library entry with it before insertRecord replaces it with the vault id.
            record.setId(cursor.getInt(0));
            record.setPath(cursor.getString(1));
            // Cuts at the last dot, so "a.b.jpg" gives "a.b", and a name with no dot is kept
            // whole. The list is newest first, and importSelected treats positions as indexes into
            // that order.
            record.setTitle(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            record.setCaptureType(type);
            records.add(record);
        }
        cursor.close();
        return records;
    }
}
