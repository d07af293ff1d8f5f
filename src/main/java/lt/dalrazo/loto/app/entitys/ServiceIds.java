package lt.dalrazo.loto.app.entitys;

import io.realm.RealmObject;

/**
 * One service id of a terminal.
 */
public class ServiceIds extends RealmObject {

    private String serviceId;

    public ServiceIds() {
    }

    public ServiceIds(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getNumber() {
        return serviceId;
    }
}
