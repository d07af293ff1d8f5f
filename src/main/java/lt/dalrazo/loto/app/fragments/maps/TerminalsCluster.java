package lt.dalrazo.loto.app.fragments.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import lt.dalrazo.loto.app.entitys.Terminals;

/**
 * A map marker item over one terminal or office, placed at its coordinates.
 */
public class TerminalsCluster implements ClusterItem {

    private final Terminals terminals;
    private final LatLng position;

    public TerminalsCluster(Terminals terminals) {
        this.terminals = terminals;
        this.position = new LatLng(terminals.getLatitude(), terminals.getLongitude());
    }

    public Terminals getTerminals() {
        return terminals;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return terminals.getStore();
    }

    @Override
    public String getSnippet() {
        return terminals.getAddress();
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
