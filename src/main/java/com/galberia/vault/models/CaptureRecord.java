/*
 * Derives file locations from its fields: a non-null file number selects a .bin file in the
 * storage directory chosen by the copied flag, and otherwise the stored path is used as is.
 * getPath and getExtension fall back from the path to the title and capture type, so a record with
 * no path still has a location to name.
 */
package com.galberia.vault.models;

import android.content.Context;
import android.os.Environment;

import com.galberia.vault.CaptureUtils;

import java.io.File;

/**
 * One photo or video: a record the vault holds (it has a file number) or one loaded from the
 * device's media (it has only its path).
 */
public class CaptureRecord {

    private int id;
    private int albumId;
    private String title;
    private String hash;
    private int captureType;
    private long time;
    private String fileNumber;
    private boolean copied;
    private int status;
    private boolean thumbnail;
    private boolean visible;
    private String path;
    private boolean selected;

    /** The original location; a capture has none and takes DCIM/Camera/title.extension. */
    public String getPath() {
        // For a record titled IMG_1 of type 0 with no path, this gives DCIM/Camera/IMG_1.jpg under
        // the public DCIM directory.
        if (path != null) return path;
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + title + "." + getExtension()).getPath();
    }

    public File getFile(Context context) {
        if (fileNumber == null) return new File(path);
        // The copied flag picks between the two storage directories CaptureUtils returns; file
        // number 7 becomes 7.bin there.
        return new File(CaptureUtils.getStorageDir(context, copied), fileNumber + ".bin");
    }

    public String getExtension() {
        // The dot must come after the last slash, so a path like /x.dir/photo has no extension of
        // its own and falls back to the type.
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/'))
            return path.substring(path.lastIndexOf('.') + 1);
        // Type 1 gives mp4; any other type, including the default 0, gives jpg.
        return captureType == 1 ? "mp4" : "jpg";
    }

    public boolean needsRestore() {
        // True exactly for records with a file number, the ones the vault holds.
        return fileNumber != null;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public int getAlbumId() { return albumId; }

    public void setAlbumId(int albumId) { this.albumId = albumId; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getHash() { return hash; }

    public void setHash(String hash) { this.hash = hash; }

    public int getCaptureType() { return captureType; }

    public void setCaptureType(int captureType) { this.captureType = captureType; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = time; }

    public String getFileNumber() { return fileNumber; }

    public void setFileNumber(String fileNumber) { this.fileNumber = fileNumber; }

    public boolean isCopied() { return copied; }

    public void setCopied(boolean copied) { this.copied = copied; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public boolean hasThumbnail() { return thumbnail; }

    public void setThumbnail(boolean thumbnail) { this.thumbnail = thumbnail; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public void setPath(String path) { this.path = path; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }
}
