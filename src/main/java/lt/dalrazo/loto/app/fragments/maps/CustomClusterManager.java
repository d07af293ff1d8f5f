/*
 * Cluster manager that also holds the caching decorator. Its extra cluster overload only asks the
 * decorator for clusters at the camera's current zoom, which fills that level and queues its
 * neighbours, while the plain cluster() defers to the library.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;

public class CustomClusterManager<T> extends ClusterManager {

    private GoogleMap map;
    ClusterCachedDecorator clusterCachedDecorator;


    public CustomClusterManager(Context context, GoogleMap map, ClusterCachedDecorator algorithm) {
        super(context, map);
        this.clusterCachedDecorator = algorithm;
        this.map = map;


    }

    public void cluster(ClusterCachedDecorator algorithm, ClusterRenderer clusterRenderer) {
        algorithm.getClusters((double) map.getCameraPosition().zoom);

    }


    @Override
    public void cluster() {
        super.cluster();

    }
}
