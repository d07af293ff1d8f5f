// Stand-in for Google Play services maps (com.google.android.gms.maps.model): the real renderer
// needs the Google Play services app, so a plain map that keeps markers and camera stands in.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
