package lt.dalrazo.loto.app.entitys;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import lt.dalrazo.loto.app.components.RealmProvider;

/**
 * Which kinds of points the map shows. The app keeps one row, id 1.
 */
public class MapItemFilterTerminalsConfig extends RealmObject {

    @PrimaryKey
    private int id = 1;
    private boolean terminalEnabled;
    private boolean dealersEnabled;

    /**
     * Makes row id 1 with both kinds on when it is missing, and an enabled service row for each
     * service that has none; existing service rows keep the user's choice.
     */
    public static void syncServicesDataWithFilter(Context context, List<AppService> services) {
        Realm realm = RealmProvider.getInstance(context);
        realm.beginTransaction();
        if (realm.where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst() == null) {
            MapItemFilterTerminalsConfig config = new MapItemFilterTerminalsConfig();
            config.setTerminalEnabled(true);
            config.setDealersEnabled(true);
            realm.copyToRealmOrUpdate(config);
        }
        for (AppService service : services) {
            if (realm.where(MapItemFilterServiceConfig.class).equalTo("id", service.getId()).findFirst() == null) {
                realm.copyToRealmOrUpdate(new MapItemFilterServiceConfig(service.getId(), true));
            }
        }
        realm.commitTransaction();
        realm.close();
    }

    public int getId() {
        return id;
    }

    public boolean isTerminalEnabled() {
        return terminalEnabled;
    }

    public void setTerminalEnabled(boolean terminalEnabled) {
        this.terminalEnabled = terminalEnabled;
    }

    public boolean isDealersEnabled() {
        return dealersEnabled;
    }

    public void setDealersEnabled(boolean dealersEnabled) {
        this.dealersEnabled = dealersEnabled;
    }
}
