package lt.dalrazo.loto.app.entitys;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * An office shown in OfficeInfoBottomSheet. Serializable, so the coordinates are kept as numbers.
 */
public class Office implements Serializable {

    private final double latitude;
    private final double longitude;
    private final String address;
    private final String workHours;

    public Office(LatLng location, String address, String workHours) {
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        this.address = address;
        this.workHours = workHours;
    }

    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }

    public String getAddress() {
        return address;
    }

    public String getWorkHours() {
        return workHours;
    }
}
