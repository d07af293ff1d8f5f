// Stand-in for Google Play services maps (com.google.android.gms.maps): the real renderer needs
// the Google Play services app, so a plain map that keeps markers, camera and listeners and draws
// nothing stands in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
