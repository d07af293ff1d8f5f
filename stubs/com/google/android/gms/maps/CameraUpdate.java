// Stand-in for Google Play services maps (com.google.android.gms.maps): the real renderer needs
// the Google Play services app, so a plain map that keeps markers, camera and listeners and draws
// nothing stands in.
// An update computes the camera it leads to from the current one and the map's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
}
