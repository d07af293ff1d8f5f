package lt.dalrazo.loto.app.entitys;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A service a terminal or office offers, as the terminals sync delivers it.
 */
public class AppService extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
