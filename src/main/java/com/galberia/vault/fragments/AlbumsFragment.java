/*
 * Lists every album with its live item count from AlbumManager.getAlbumsCursor and opens a
 * MediaFragment for the album tapped. It registers with HomeActivity as the FragmentHost, and its
 * saveState reloads the list. The static needsRefresh flag, set by MediaFragment after an import,
 * makes onResume reload the list once.
 */
package com.galberia.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.galberia.vault.AlbumManager;
import com.galberia.vault.FragmentHost;
import com.galberia.vault.HomeActivity;

/** The albums, each with its item count; a tap opens the album. */
public class AlbumsFragment extends Fragment implements FragmentHost, AdapterView.OnItemClickListener {

    /**
     * Set by MediaFragment.importSelected and cleared in onResume when acted on.
     */
    public static boolean needsRefresh = false;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setOnItemClickListener(this);
        ((HomeActivity) getActivity()).setFragmentHost(this);
        // First load of the list.
        saveState(null);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            saveState(null);
        }
    }

    /** Reloads the list. */
    @Override
    public void saveState(Bundle outState) {
        // Calls made before onCreateView has built the list do nothing.
        if (list == null) return;
        // Each reload builds a new adapter on a fresh cursor; "name" fills the first line and
        // "count" the second.
        list.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2,
                AlbumManager.getInstance(getActivity()).getAlbumsCursor(), new String[]{"name", "count"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final HomeActivity home = (HomeActivity) getActivity();
        // The id is the row's _id column, which getAlbumsCursor fills with the album id.
        home.showDetailFragment(MediaFragment.newInstance((int) id, false), home.getSupportFragmentManager().beginTransaction());
        home.pushEntry(new HomeActivity.PendingAction() {
            @Override
            public void execute() {
                home.routeState(null);
            }
        });
    }
}
