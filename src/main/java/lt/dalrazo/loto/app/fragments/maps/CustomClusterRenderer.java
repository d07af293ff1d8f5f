/*
 * Draws map clusters of terminal items and gives each single-item marker one of two icons,
 * depending on whether the item is an office. Both icons are decoded from drawables once in the
 * constructor and reused for every marker. The library's cluster size threshold is replaced by a
 * shared static value.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import lt.dalrazo.loto.app.R;

public class CustomClusterRenderer extends DefaultClusterRenderer<TerminalsCluster>  {
    private static final String LOG_TAG = "lt.dalrazo.loto.app.fragments.maps.CustomClusterRenderer";
    /**
     * Static and public, so a change affects every renderer instance; getMinClusterSize hands it
     * to the library as the size at which a group is drawn as a cluster.
     */
    public static int MIN_CLUSTER_SIZE = 1;
    private BitmapDescriptor officeIcon;
    private BitmapDescriptor terminalIcon;
    private int color;
    WeakHashMap<String, BitmapDescriptor> referencesMap = new WeakHashMap<>();
    private static String TERMINAL_REFERENCE_ICON = "terminalIcon";
    private static String OFFICE_REFERENCE_ICON = "officeIcon";
    List<ClusterChangeListener> clusterChangeListenerList = new ArrayList<>();
    GoogleMap map;

    public interface ClusterChangeListener {
        void onClustersChanged();
    }

    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
        super(context, map, clusterManager);

        this.color = context.getResources().getColor(R.color.o_green);
        // Each decode happens once per renderer, so all markers share the same two descriptor
        // objects, which the equals checks below compare against.
        terminalIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.location));
        officeIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.location_2));
        this.map = map;
    }


    @Override
    public int getMinClusterSize(){
        return MIN_CLUSTER_SIZE;
    }

    @Override
    protected void onBeforeClusterItemRendered(TerminalsCluster item, MarkerOptions markerOptions) {
            // The null and equals checks only skip setting an icon that is already chosen. Either
            // way, offices end up with the office icon and other items with the terminal icon
            // before the library's own handling runs.
            if (item.getTerminals().isOffice()) {
                if (markerOptions.getIcon() == null) {
                    markerOptions.icon(officeIcon);
                } else if(!markerOptions.getIcon().equals(officeIcon)) {
                    markerOptions.icon(officeIcon);
                }
            } else {
                if (markerOptions.getIcon() == null){
                    markerOptions.icon(terminalIcon);
                } else if (!markerOptions.getIcon().equals(terminalIcon)) {
                    markerOptions.icon(terminalIcon);
                }
            }
        super.onBeforeClusterItemRendered(item, markerOptions);
    }


}
