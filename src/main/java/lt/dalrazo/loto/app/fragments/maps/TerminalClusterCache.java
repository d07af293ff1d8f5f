/*
 * Process-wide singleton mapping a terminal id to its TerminalsCluster item, so repeated loads
 * reuse the same item objects. rebuildCache empties it and refills it from Realm under the current
 * filter settings. getItem returns the cached item or copies the terminal out of Realm, wraps it
 * and stores it. OfficePlacesFragment's worker thread calls rebuildCache and then getItem for each
 * terminal it shows.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.entitys.MapItemFilterServiceConfig;
import lt.dalrazo.loto.app.entitys.MapItemFilterTerminalsConfig;
import lt.dalrazo.loto.app.entitys.Terminals;

public class TerminalClusterCache {

    private static TerminalClusterCache instance = new TerminalClusterCache();

    /**
     * One item per terminal id; once an id is stored, later getItem calls for it return that first
     * item.
     */
    private HashMap<Integer, TerminalsCluster> terminalClustersById = new HashMap<>();

    public static TerminalClusterCache getInstance() {
        return instance;
    }

    public void resetCache() {
        terminalClustersById.clear();
    }

    /**
     * Opens and closes its own Realm. With no enabled services nothing is cached, and getItem then
     * creates items on demand.
     */
    public void rebuildCache(Context context) {
        TerminalClusterCache.getInstance().resetCache();
        Realm realm = RealmProvider.getInstance(context);
        List<MapItemFilterServiceConfig> servicesEnabledList = realm.copyFromRealm(realm.where(MapItemFilterServiceConfig.class)
                .equalTo("isEnabled", true).findAll());
        MapItemFilterTerminalsConfig mapItemFilterTerminalsConfig = realm.where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();

        if (mapItemFilterTerminalsConfig != null) {
            final MapItemFilterTerminalsConfig filterTerminalsConfig = realm.copyFromRealm(mapItemFilterTerminalsConfig);

            List<String> terminalServicesIds = new ArrayList<>();
            for (MapItemFilterServiceConfig service : servicesEnabledList) {
                terminalServicesIds.add(service.getId());
            }

            final String[] serviceIdArray = terminalServicesIds.toArray(new String[terminalServicesIds.size()]);

            if (serviceIdArray.length > 0) {
                // Unlike refreshItems, the service and coordinate filters are combined in a single
                // query.
                RealmResults<Terminals> results = realm.where(Terminals.class).in("terminalServicesIds.serviceId", serviceIdArray)
                        .isNotNull("latitude").isNotNull("longitude").findAll();


                for (Terminals terminal : results) {
                    handleTerminal(realm, filterTerminalsConfig, terminal);
                    handleDealer(realm, filterTerminalsConfig, terminal);
                }
            }
        }

        if (!realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Caches the terminal only when terminals are enabled, it is not an office and both
     * coordinates are present; the returned item is discarded because only the caching matters.
     */
    private void handleTerminal(Realm realm, MapItemFilterTerminalsConfig filterTerminalsConfig, Terminals terminal) {
        if (filterTerminalsConfig.isTerminalEnabled() && !terminal.isOffice()
                && terminal.getLatitude() != null && terminal.getLongitude() != null) {

            getInstance().getItem(realm, terminal);
        }
    }

    /**
     * Same as handleTerminal but for offices, gated by the dealers flag.
     */
    private void handleDealer(Realm realm, MapItemFilterTerminalsConfig filterTerminalsConfig, Terminals terminal) {
        if (filterTerminalsConfig.isDealersEnabled() && terminal.isOffice()
                && terminal.getLatitude() != null && terminal.getLongitude() != null) {
            getItem(realm, terminal);
        }
    }

    private void putTerminalCluster(TerminalsCluster terminalsCluster) {
        this.terminalClustersById.put(terminalsCluster.getTerminals().getId(), terminalsCluster);
    }

    private TerminalsCluster getCachedTerminalCluster(int id) {
        return terminalClustersById.get(id);
    }

    /**
     * copyFromRealm detaches the terminal, so a cached item stays readable after the Realm that
     * loaded it is closed.
     */
    public TerminalsCluster getItem(Realm realm, Terminals terminals) {
        TerminalsCluster terminalsCluster = getCachedTerminalCluster(terminals.getId());

        if (terminalsCluster == null) {
            terminalsCluster = new TerminalsCluster(realm.copyFromRealm(terminals));
            this.putTerminalCluster(terminalsCluster);
        }

        return terminalsCluster;
    }
}
