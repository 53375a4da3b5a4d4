/*
 * Takes a photo or video with an outside camera app and files it into the vault's captured-images
 * album. onCreate reads the is_vid extra and gets storage permission, then camera permission.
 * launchCamera prepares a numbered target file and sends the capture intent, and onActivityResult
 * hands a successful result to saveCapture. On a worker thread, saveCapture matches the target
 * file against the newest MediaStore entry, moves the file if needed, hashes it, renames it to
 * .bin and inserts a CaptureRecord, then finishes on the main thread. saveCapture and getMediaFile
 * read the fields that launchCamera sets, so launchCamera must run first.
 */
package com.galberia.vault;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.galberia.vault.models.CaptureRecord;
import com.galberia.vault.views.LoadingDialog;

import java.io.File;
import java.util.List;

public class CaptureActivity extends AppCompatActivity {

    private static final int CAPTURE_REQUEST = 55;
    private static final int PERMISSION_REQUEST = 5;
    AlbumManager albumManager;
    /**
     * Set by CaptureUtils.nextFileNumber. It names the target file (7 gives 7.jpg or 7.mp4), the
     * record's file number and the saved video thumbnail.
     */
    private int fileNumber;
    private Uri outputUri;
    private LoadingDialog progressDialog;
    private int albumId;
    /**
     * Set by getMediaFile only for videos, and read before the MediaStore row is deleted. It stays
     * null for photos.
     */
    private Bitmap thumbnail;
    /**
     * Milliseconds taken in onCreate and passed to queryLatestMedia with captureType when looking
     * up the camera app's newest media entry.
     */
    private long startTime;
    private boolean isVideo;
    /**
     * Read from CaptureUtils.isCopyNeeded in launchCamera. When true, saveCapture moves the file
     * into the storage directory returned for flag true, and the record is marked as copied.
     */
    private boolean copyNeeded=false;
    // 0 for an image capture, 1 for a video capture
    private int captureType=0;


    /**
     * Reads the _ID and DATA columns of the cursor from queryLatestMedia, and always removes that
     * row from MediaStore. If outputExists is true, the camera already wrote into the target, so
     * the file at the row's DATA path is deleted and null is returned. Otherwise that path is
     * returned so the caller can move it into the target. A video's thumbnail is fetched by the
     * row id before the row is deleted. Returns null for a null cursor, a null path, or a capture
     * type other than 0 or 1.
     */
    private File getMediaFile(boolean outputExists)
    {
        File file=null;
        if(captureType==0||captureType==1)
        {
            Cursor cursor= FileOps.queryLatestMedia(captureType,getApplicationContext(),startTime);
            if(cursor!=null) {
                long id=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                String path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Log.i("image_id",id+"");
                if(path!=null)
                {
                    if(outputExists)
                    {
                        FileOps.deleteMediaFile(getApplicationContext(),new File(path));
                    }else {
                        file = new File(path);
                    }

                }
                if(captureType==1)
                {
                    thumbnail=CaptureUtils.getThumbnail(1,this,id);

                }
                CaptureUtils.deleteFromMediaStore(captureType,id,this);
                cursor.close();


            }
        }
        return file;
    }

    /**
     * Builds the per-capture state and the target file, then sends the capture intent. It runs
     * again after each granted permission and recomputes every field each time.
     */
    private void launchCamera() {
        if(isVideo)
        {
            captureType=1;
        }
        albumManager = AlbumManager.getInstance(this.getApplicationContext());
        albumId = albumManager.getAlbumId(getResources().getString(R.string.captured_images));
        copyNeeded=CaptureUtils.isCopyNeeded(this);
        fileNumber = CaptureUtils.nextFileNumber(this);

        Intent i;
        File file=null;
        if (captureType==0) {
            file = new File(CaptureUtils.getStorageDir(this, false), fileNumber + ".jpg");
            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        }
        else {
            file = new File(CaptureUtils.getStorageDir(this, false), fileNumber + ".mp4");
            i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        // The camera app writes through a content URI whose authority is the package name plus
        // ".provider". The loop grants read and write on it to every activity that can handle the
        // intent, since a content URI gives no access by itself.
        Uri photoURI = FileProvider.getUriForFile(this,
                getPackageName()+".provider",
                file);
        List<ResolveInfo> resInfoList =
                getPackageManager()
                        .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        i.putExtra("android.intent.extras.CAMERA_FACING", 1);

        outputUri = Uri.fromFile(file);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // Cleared before leaving for the camera. HomeActivity copies this flag into its
        // lockPending in onStop and sets it back to true in onResume.
        HomeActivity.resumeAllowed=false;
        // Without camera permission, the permission is requested instead, and
        // onRequestPermissionsResult calls launchCamera again on a grant.
        if (hasCameraPermission()) {
            startActivityForResult(i, CAPTURE_REQUEST);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
        }
    }

    /**
     * Shows a LoadingDialog and does all file work on a new thread. A failed move or rename ends
     * the whole task through finishAffinity, and the success toast and finish are posted back to
     * the main looper.
     */
    private void saveCapture() {
        progressDialog = LoadingDialog.display(this, true, false);
        new Thread() {
            @Override
            public void run() {
                super.run();
                File file = new File(outputUri.getPath());
                // If the camera app honoured EXTRA_OUTPUT, the target exists and getMediaFile only
                // deletes the gallery copy. Otherwise the camera's own file is moved onto the
                // target path.
                File newFile=getMediaFile(file.exists());
                if(newFile!=null)
                {
                    FileOps.moveFile(CaptureActivity.this,newFile,file);
                }
                if(copyNeeded) {
                    Log.i("wwfg", "abs_wrong");
                    try {
                        // On success, file is pointed at the moved copy, so the hash, scan, rename
                        // and record all refer to the new location.
                        if (FileOps.moveFile(CaptureActivity.this, file, new File(CaptureUtils.getStorageDir(CaptureActivity.this, true), file.getName()))) {
                            file = new File(CaptureUtils.getStorageDir(CaptureActivity.this, true), file.getName());
                        } else {
                            progressDialog.dismiss();
                            finishAffinity();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        finishAffinity();
                        return;
                    }
                }
                Log.i("wwfg", file.getPath());
                // The hash is taken before the .bin rename, from the content as captured.
                String hash=CaptureUtils.getFileHash(file);

                CaptureRecord record = new CaptureRecord();
                if (file.exists()) {
                    // lastModified is in milliseconds, and dividing by 1000 stores seconds, so
                    // 5500 gives 5. If the file is missing, the time is left unset.
                    record.setTime(file.lastModified() / 1000);
                }


                if (progressDialog != null)
                    progressDialog.dismiss();
                record.setCaptureType(captureType);
                FileOps.scanMediaFile(CaptureActivity.this.getApplicationContext(), file);
                // If the rename fails, the file is deleted and the task closes without inserting a
                // record.
                if (!FileOps.renameWithExtension(CaptureActivity.this, file, ".bin")) {
                    file.delete();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }
                    return;
                }


                record.setAlbumId(albumId);
                record.setVisible(true);
                record.setFileNumber(fileNumber + "");
                record.setTitle(CaptureUtils.getDefaultTitle(captureType,CaptureActivity.this));
                record.setHash(hash);
                record.setCaptureType(captureType);
                record.setCopied(copyNeeded);
                record.setStatus(0);
                // A thumbnail exists only for videos where getMediaFile got one, and the record is
                // flagged only in that case.
                if (captureType == 1 && thumbnail != null) {
                    CaptureUtils.saveThumbnail(CaptureActivity.this, thumbnail, fileNumber);
                    record.setThumbnail(true);
                }

                // The record is inserted on the worker thread, before the main-thread toast.
                albumManager.insertRecord(record);


                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog != null)
                            progressDialog.cancel();

                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.save), Toast.LENGTH_SHORT).show();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            } else {
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }.start();
    }

    public boolean hasStoragePermission() {
        // Below API 23 (Android 6.0), permissions are granted at install, so only newer systems
        // are checked at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture saves nothing and closes the task.
        if (resultCode == RESULT_OK) {
            saveCapture();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        startTime=System.currentTimeMillis();
        isVideo=getIntent().getBooleanExtra("is_vid",false);
        if (!hasStoragePermission()) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        } else {
            launchCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) return;
        if (requestCode == PERMISSION_REQUEST) {

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, getString(R.string.permission_require), Toast.LENGTH_LONG).show();
                finish();
            } else {
                launchCamera();
            }
        }
    }

}
