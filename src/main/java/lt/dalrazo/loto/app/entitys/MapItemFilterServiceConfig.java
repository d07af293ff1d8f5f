package lt.dalrazo.loto.app.entitys;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Whether the map shows the points that offer one service.
 */
public class MapItemFilterServiceConfig extends RealmObject {

    @PrimaryKey
    private String id;
    private boolean isEnabled;

    public MapItemFilterServiceConfig() {
    }

    public MapItemFilterServiceConfig(String id, boolean isEnabled) {
        this.id = id;
        this.isEnabled = isEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
