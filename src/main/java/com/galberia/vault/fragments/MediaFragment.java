/*
 * Lists one album's live items, or every trashed item, and opens SwipeViewScreen at the position
 * tapped. The import button takes the bucket of the newest device image, clears SelectionState and
 * opens the viewer in import mode so the user can pick positions. When this fragment resumes,
 * importSelected moves those images into the vault folder, records them in AlbumManager and flags
 * both lists to reload. The fragment registers with HomeActivity as the Router, and restoreState
 * reloads the list.
 */
package com.galberia.vault.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.galberia.vault.AlbumManager;
import com.galberia.vault.CaptureUtils;
import com.galberia.vault.FileOps;
import com.galberia.vault.HomeActivity;
import com.galberia.vault.R;
import com.galberia.vault.Router;
import com.galberia.vault.SwipeViewScreen;
import com.galberia.vault.models.CaptureRecord;

import java.io.File;
import java.util.List;

/** One album's items, or the trash's; a tap opens the full-screen viewer. */
public class MediaFragment extends Fragment implements Router, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set by importSelected and consumed once in onResume.
     */
    public static boolean needsRefresh = false;
    private ListView list;
    private int albumId;
    private boolean fromTrash;
    /**
     * The bucket chosen for import; while it is non-null, the next resume runs the import.
     */
    private String importBucket;

    public static MediaFragment newInstance(int albumId, boolean fromTrash) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt("id", albumId);
        args.putBoolean("fromTrash", fromTrash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        // The arguments are read without a null check, so the fragment must be made through
        // newInstance.
        albumId = getArguments().getInt("id");
        fromTrash = getArguments().getBoolean("fromTrash");
        list = (ListView) view.findViewById(R.id.media_list);
        list.setOnItemClickListener(this);
        view.findViewById(R.id.media_import).setOnClickListener(this);
        // Import is hidden in the trash.
        view.findViewById(R.id.media_import).setVisibility(fromTrash ? View.GONE : View.VISIBLE);
        ((HomeActivity) getActivity()).setRouter(this);
        restoreState(null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The import runs before the refresh check because importSelected sets needsRefresh, so
        // the same resume already shows the new items.
        if (importBucket != null) {
            importSelected();
            // Cleared after the import, so a later resume does not repeat it.
            importBucket = null;
        }
        if (needsRefresh) {
            needsRefresh = false;
            restoreState(null);
        }
    }

    /** Reloads the list. */
    @Override
    public void restoreState(Bundle outState) {
        AlbumManager albums = AlbumManager.getInstance(getActivity());
        // The trash list ignores albumId.
        Cursor cursor = fromTrash ? albums.getTrashCursor() : albums.getAlbumCursor(albumId);
        list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, cursor,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HomeActivity.resumeAllowed = false;
        startActivity(new Intent(getActivity(), SwipeViewScreen.class).putExtra("id", albumId)
                .putExtra("pos", position).putExtra("fromTrash", fromTrash));
    }

    /** Import: opens the viewer on the bucket of the device's newest image, to select from. */
    @Override
    public void onClick(View view) {
        // Type 0 with since 0 gives the newest image on the device, added at any time.
        Cursor cursor = FileOps.queryLatestMedia(0, getActivity(), 0);
        if (cursor == null) {
            Toast.makeText(getActivity(), R.string.no_images, Toast.LENGTH_SHORT).show();
            return;
        }
        // The newest image's bucket becomes the import source.
        importBucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        cursor.close();
        // Cleared so that positions left from an earlier selection are not imported.
        SelectionState.selectedPositions.clear();
        HomeActivity.resumeAllowed = false;
        // importSelected later reloads this bucket with loadRecords and treats the selected
        // positions as indexes into that newest-first list, so both must see the same order.
        startActivity(new Intent(getActivity(), SwipeViewScreen.class).putExtra("isFullWhileImport", true)
                .putExtra("pos", 0).putExtra("albumID", importBucket));
    }

    /** Moves each selected image into this album like a capture, then clears the selection. */
    private void importSelected() {
        Context context = getActivity();
        // The bucket is loaded again now, so a position past the end, from media removed in the
        // meantime, is skipped.
        List<CaptureRecord> records = CaptureUtils.loadRecords(0, importBucket, context);
        for (int position : SelectionState.selectedPositions) {
            if (position >= records.size()) continue;
            CaptureRecord record = records.get(position);
            File source = new File(record.getPath());
            // The number is taken before the move, so a move that fails still uses it up and the
            // numbers can have gaps.
            int fileNumber = CaptureUtils.nextFileNumber(context);
            // Hash and time, in seconds, are read while the file is still at its original path.
            String hash = CaptureUtils.getFileHash(source);
            record.setTime(source.lastModified() / 1000);
            // The vault copy is named "<number>.bin" in the main-storage folder; if the move
            // fails, the image stays where it was and its library entry is kept.
            if (!FileOps.moveFile(context, source, new File(CaptureUtils.getStorageDir(context, false), fileNumber + ".bin")))
                continue;
            // The library entry is deleted using the library id still held in the record, before
            // insertRecord replaces that id with the vault row id.
            CaptureUtils.deleteFromMediaStore(0, record.getId(), context);
            record.setAlbumId(albumId);
            record.setVisible(true);
            record.setFileNumber(fileNumber + "");
            record.setHash(hash);
            // Status 0 places the record in this album rather than in the trash.
            record.setStatus(0);
            AlbumManager.getInstance(context).insertRecord(record);
        }
        // The selection is cleared, and both this list and the albums list are flagged to reload.
        SelectionState.selectedPositions.clear();
        needsRefresh = true;
        AlbumsFragment.needsRefresh = true;
    }
}
