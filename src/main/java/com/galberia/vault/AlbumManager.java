/*
 * Keeps the vault's albums and media records in a SQLite database reached through one process-wide
 * instance. getInstance builds it once on the application context, and onCreate makes two tables:
 * albums, keyed by a unique name, and records, each pointing to an album by album_id. insertRecord
 * writes records, the cursor queries read them back, and fromCursor turns a row into a
 * CaptureRecord. The status column moves a record between its album (0) and the trash (1), and
 * only status 0 rows count in album listings. deleteRecord and removeRecord are the two ways a
 * record leaves: the first trashes it or erases it with its files, the second drops only the row.
 */
package com.galberia.vault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galberia.vault.models.CaptureRecord;

/** The vault's albums and records. Status 0: in its album; status 1: in the trash. */
public class AlbumManager extends SQLiteOpenHelper {

    /**
     * The single instance, created lazily under the class lock in getInstance.
     */
    private static AlbumManager instance;
    /**
     * Held so deleteRecord can locate a record's files; it is always the application context, so
     * the singleton keeps no activity alive.
     */
    private final Context context;

    private AlbumManager(Context context) {
        // Database file "vault.db" at schema version 1; onUpgrade does nothing, so a higher
        // version would leave existing tables as they are.
        super(context, "vault.db", null, 1);
        this.context = context;
    }

    public static synchronized AlbumManager getInstance(Context context) {
        // The application context is stored so the instance can outlive whichever activity first
        // asks for it.
        if (instance == null) instance = new AlbumManager(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE name is what getAlbumId looks albums up by.
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        // The booleans copied, thumbnail and visible are stored as INTEGER 0/1, and fromCursor
        // turns them back by comparing with 1.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER,"
                + " title TEXT, hash TEXT, type INTEGER, time INTEGER, file_number TEXT,"
                + " copied INTEGER, status INTEGER, thumbnail INTEGER, visible INTEGER, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Finds the album of that name, creating it when there is none. */
    public synchronized int getAlbumId(String name) {
        // The lookup and the possible insert both run under this synchronized lock, so two callers
        // asking for the same new name get one album row between them.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id FROM albums WHERE name = ?", new String[]{name});
        try {
            // An existing album's id is returned at once, and the finally block still closes the
            // cursor.
            if (cursor.moveToFirst()) return cursor.getInt(0);
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        // insert gives the new row id, or -1 if the insert failed, and that value is returned as
        // an int.
        return (int) getWritableDatabase().insert("albums", null, values);
    }

    public void insertRecord(CaptureRecord record) {
        ContentValues values = new ContentValues();
        values.put("album_id", record.getAlbumId());
        values.put("title", record.getTitle());
        values.put("hash", record.getHash());
        values.put("type", record.getCaptureType());
        values.put("time", record.getTime());
        values.put("file_number", record.getFileNumber());
        values.put("copied", record.isCopied());
        values.put("status", record.getStatus());
        values.put("thumbnail", record.hasThumbnail());
        values.put("visible", record.isVisible());
        values.put("path", record.getPath());
        // The new row id, or -1 on failure, is written back so that later updates and deletes by
        // id hit this row.
        record.setId((int) getWritableDatabase().insert("records", null, values));
    }

    /** A record in an album goes to the trash; one in the trash is deleted with its files. */
    public void deleteRecord(CaptureRecord record) {
        // A live record is only flipped to status 1, keeping its file and row; from then on it
        // shows in getTrashCursor and no longer counts in its album.
        if (record.getStatus() == 0) {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            getWritableDatabase().update("records", values, "_id = ?", new String[]{String.valueOf(record.getId())});
            return;
        }
        // Any other status erases the stored file and its thumbnail (named by file number), then
        // the row; the delete results are not checked, so the row goes even if a file remains.
        record.getFile(context).delete();
        CaptureUtils.getThumbnailFile(context, record.getFileNumber()).delete();
        removeRecord(record);
    }

    /** Removes the record of a file that has left the vault. */
    public void removeRecord(CaptureRecord record) {
        // Only the row goes; the files are left to the caller, as applyAction has already moved
        // them by then.
        getWritableDatabase().delete("records", "_id = ?", new String[]{String.valueOf(record.getId())});
    }

    public Cursor getAlbumCursor(int albumId) {
        return getReadableDatabase().rawQuery("SELECT * FROM records WHERE album_id = ? AND status = 0 ORDER BY _id",
                new String[]{String.valueOf(albumId)});
    }

    public Cursor getTrashCursor() {
        // The trash spans all albums; album_id plays no part.
        return getReadableDatabase().rawQuery("SELECT * FROM records WHERE status = 1 ORDER BY _id", null);
    }

    /** Every album with the number of items in it (column count). */
    public Cursor getAlbumsCursor() {
        // The LEFT JOIN keeps albums with no live items, with count 0. The status filter sits in
        // the ON clause, not in WHERE, so an album holding 2 live and 1 trashed record shows 2 and
        // is still listed. a._id is the item id that AlbumsFragment reads as the album id.
        return getReadableDatabase().rawQuery("SELECT a._id, a.name, COUNT(r._id) AS count FROM albums a"
                + " LEFT JOIN records r ON r.album_id = a._id AND r.status = 0 GROUP BY a._id ORDER BY a.name", null);
    }

    /** The record at the cursor's current row. */
    public static CaptureRecord fromCursor(Cursor cursor) {
        CaptureRecord record = new CaptureRecord();
        // Columns are found by name, so this works on the SELECT * cursors of getAlbumCursor and
        // getTrashCursor, but not on getAlbumsCursor, which lacks them.
        record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        record.setAlbumId(cursor.getInt(cursor.getColumnIndex("album_id")));
        record.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        record.setHash(cursor.getString(cursor.getColumnIndex("hash")));
        record.setCaptureType(cursor.getInt(cursor.getColumnIndex("type")));
        record.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        record.setFileNumber(cursor.getString(cursor.getColumnIndex("file_number")));
        // A stored 1 reads as true; any other value reads as false.
        record.setCopied(cursor.getInt(cursor.getColumnIndex("copied")) == 1);
        record.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        record.setThumbnail(cursor.getInt(cursor.getColumnIndex("thumbnail")) == 1);
        record.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) == 1);
        record.setPath(cursor.getString(cursor.getColumnIndex("path")));
        return record;
    }
}
