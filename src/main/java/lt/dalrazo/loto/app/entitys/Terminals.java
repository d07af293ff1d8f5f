package lt.dalrazo.loto.app.entitys;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A lottery terminal, or an office when isOffice is set, as the terminals sync delivers it.
 */
public class Terminals extends RealmObject {

    @PrimaryKey
    private Integer id;
    private Double latitude;
    private Double longitude;
    @SerializedName("is_office")
    private boolean isOffice;
    private String store;
    @SerializedName("store_system")
    private String storeSystem;
    private String address;
    @SerializedName("working_hrs")
    private String workingHrs;
    @SerializedName("services")
    private RealmList<ServiceIds> terminalServicesIds;

    public Integer getId() {
        return id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean isOffice() {
        return isOffice;
    }

    public String getStore() {
        return store;
    }

    public String getStoreSystem() {
        return storeSystem;
    }

    public String getAddress() {
        return address;
    }

    public String getWorkingHrs() {
        return workingHrs;
    }

    public RealmList<ServiceIds> getTerminalServicesIds() {
        return terminalServicesIds;
    }
}
