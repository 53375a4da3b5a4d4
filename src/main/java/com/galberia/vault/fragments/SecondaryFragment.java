/*
 * Inflates the vault's home screen, wires the four buttons to one click handler, puts the album
 * list in its child container and asks for camera and storage permissions when any is missing.
 * Clicks route by view id to the capture screen, to the trash shown as a detail fragment of
 * HomeActivity, or to HomeActivity's ad removal.
 */
package com.galberia.vault.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.vault.CaptureActivity;
import com.galberia.vault.HomeActivity;
import com.galberia.vault.R;

/** The vault's home: capture buttons, the trash, remove ads, and the album list. */
public class SecondaryFragment extends Fragment implements View.OnClickListener {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secondary, container, false);
        for (int id : new int[]{R.id.btn_photo, R.id.btn_video, R.id.btn_trash, R.id.btn_remove_ads})
            view.findViewById(id).setOnClickListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.albums_container, new AlbumsFragment()).commit();
        // One missing permission is enough to request all three in a single call, and the break
        // keeps it to one request. The result is delivered to the activity, not to this fragment.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, 835);
                break;
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        HomeActivity home = (HomeActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_photo:
            case R.id.btn_video:
                // Both capture buttons open the same activity; the is_vid extra is true only for
                // the video button.
                startActivity(new Intent(home, CaptureActivity.class).putExtra("is_vid", view.getId() == R.id.btn_video));
                break;
            case R.id.btn_trash:
                home.showDetailFragment(MediaFragment.newInstance(0, true), home.getSupportFragmentManager().beginTransaction());
                break;
            case R.id.btn_remove_ads:
                home.removeAds();
                break;
        }
    }
}
