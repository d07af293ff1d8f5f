// Stand-in for Google Play services maps (com.google.android.gms.maps): the real renderer needs
// the Google Play services app, so a plain map that keeps markers, camera and listeners and draws
// nothing stands in.
// The fragment shows an empty view and hands out one GoogleMap, posted to the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.map = new GoogleMap(options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 2));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = getView();
            if (view != null && view.getWidth() > 0) {
                map.setSize(view.getWidth(), view.getHeight());
            }
            callback.onMapReady(map);
            map.onLoaded();
        });
    }
}
