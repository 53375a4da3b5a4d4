/*
 * Builds one viewer page as a bare ImageView for the position stored in its arguments. It takes
 * the item from the hosting SwipeViewScreen and loads its picture through the screen's shared
 * drawable request; a tap hands control back to the screen.
 */
package com.galberia.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galberia.vault.AlbumManager;
import com.galberia.vault.CaptureUtils;
import com.galberia.vault.SwipeViewScreen;
import com.galberia.vault.models.CaptureRecord;

/** One page of the viewer: the item's image, a video by its thumbnail; a tap toggles the controls. */
public class PhotoFragment extends Fragment {

    /**
     * The position travels in the arguments, so a fragment the framework recreates still knows its
     * page.
     */
    public static PhotoFragment newInstance(int position) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putInt("pos", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SwipeViewScreen screen = (SwipeViewScreen) getActivity();
        int position = getArguments().getInt("pos");
        CaptureRecord record = screen.items.get(position);
        // A null slot is read once from the cursor row at the same position and cached, so later
        // views of this page skip the cursor.
        if (record == null) {
            screen.cursor.moveToPosition(position);
            record = AlbumManager.fromCursor(screen.cursor);
            screen.items.set(position, record);
        }
        ImageView view = new ImageView(screen);
        // A record with a thumbnail shows the thumbnail file named by its file number; otherwise
        // the item's own file is loaded.
        screen.drawableRequest.load(record.hasThumbnail()
                ? CaptureUtils.getThumbnailFile(screen, record.getFileNumber()) : record.getFile(screen)).into(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.toggleControls();
            }
        });
        return view;
    }
}
