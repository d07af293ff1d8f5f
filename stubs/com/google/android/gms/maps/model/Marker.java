// Stand-in for Google Play services maps (com.google.android.gms.maps.model): the real renderer
// needs the Google Play services app, so a plain map that keeps markers and camera stands in.
// A marker on that map; showInfoWindow asks the map's info-window adapter for its window.
package com.google.android.gms.maps.model;

import android.view.View;

public class Marker {
    /** The map's side of a marker: what a marker asks of the map that holds it. */
    public interface Host {
        View showInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final String id;
    private final Host host;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private boolean visible = true;
    private View infoWindow;

    public Marker(String id, Host host, MarkerOptions options) {
        this.id = id;
        this.host = host;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindow = host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The view the info-window adapter gave for the shown window, or null. */
    public View getInfoWindowView() {
        return infoWindow;
    }

    public void remove() {
        infoWindow = null;
        host.remove(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
