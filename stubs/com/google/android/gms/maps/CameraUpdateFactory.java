// Stand-in for Google Play services maps (com.google.android.gms.maps): the real renderer needs
// the Google Play services app, so a plain map that keeps markers, camera and listeners and draws
// nothing stands in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return (current, w, h) -> new CameraPosition(target, zoom);
    }

    /** The largest zoom (at most 21) at which the bounds fit in the map less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return (current, w, h) -> {
            double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
            double zoomW = log2(Math.max(w - 2 * padding, 1) * 360.0 / (256 * lngSpan));
            double zoomH = log2(Math.max(h - 2 * padding, 1) * 180.0 / (256 * latSpan));
            return new CameraPosition(bounds.getCenter(), (float) Math.min(21, Math.min(zoomW, zoomH)));
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
