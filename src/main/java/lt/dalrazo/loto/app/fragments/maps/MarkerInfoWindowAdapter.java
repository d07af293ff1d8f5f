/*
 * Builds the contents of a map marker's info window for the terminal item set through
 * setClickedClusterItem. getInfoWindow returns null, so the map keeps its default window frame and
 * asks getInfoContents for the body. That method inflates a fresh view and fills in distance,
 * store, store system, address, working hours and the item's services. It then notifies the
 * optional draw listener and returns the view. The user location can be replaced later, and each
 * call reads the current one.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.content.Context;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.adapters.InfoWindowServicesAdapter;
import lt.dalrazo.loto.app.entitys.AppService;
import lt.dalrazo.loto.app.entitys.ServiceIds;
import lt.dalrazo.loto.app.widgets.CustomExpandLayout;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;
    /**
     * Set to the marker whose contents were built most recently, for callers of getLastMarker.
     */
    private Marker lastMarker;
    private TextView locationAddressTextView;
    private TextView locationDistanceTextView;
    private TextView locationPlaceTextView;
    private TextView locationWorkingHrsTextView;
    private TextView locationServicesHeader;
    private TextView storeSystemTextView;
    private CustomExpandLayout locationServicesList;
    private Location userLocation;
    private Realm realm;
    private TerminalsCluster clickedClusterItem;
    private InfoWindowDrawListener infoWindowDrawListener;

    public interface InfoWindowDrawListener {
        void onInfoWindowContentReady();
    }


    public MarkerInfoWindowAdapter(Context context, Location userLocation, Realm realm) {
        this.context = context;
        this.userLocation = userLocation;
        this.realm = realm;

    }

    public Marker getLastMarker() {
        return lastMarker;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // setClickedClusterItem must have been called first; the item is read without a null
        // check.
        lastMarker = marker;
        View view = LayoutInflater.from(context).inflate(R.layout.map_info_window_layout, null);
        locationPlaceTextView = view.findViewById(R.id.location_place);
        locationDistanceTextView = view.findViewById(R.id.location_distance);
        locationAddressTextView = view.findViewById(R.id.location_address);
        storeSystemTextView = view.findViewById(R.id.store_system);
        locationWorkingHrsTextView = view.findViewById(R.id.location_working_hrs);
        locationServicesHeader = view.findViewById(R.id.location_services_header);
        locationServicesList = view.findViewById(R.id.location_services_list);
        if (userLocation != null) {
            Location itemLocation = new Location("");
            itemLocation.setLatitude(clickedClusterItem.getPosition().latitude);
            itemLocation.setLongitude(clickedClusterItem.getPosition().longitude);
            // distanceTo gives metres, so dividing by 1000 gives kilometres as a Float.
            Float distanceTo = userLocation.distanceTo(itemLocation) / 1000;
            String distanceToKm = distanceTo.toString();
            String[] bits = distanceToKm.split("[.]");
            // Strings longer than five characters are cut, not rounded, to two decimals: 1.2378
            // gives "1.2378", length 6, shown as "1.23". 12.5 gives "12.5", length 4, and is kept.
            if (distanceToKm.length() > 5) {
                if (bits.length > 1) {
                    distanceToKm = bits[0] + "." + bits[1].substring(0, Math.min(2, bits[1].length()));
                } else {
                    distanceToKm = bits[0];
                }
            }
            locationDistanceTextView.setText(context.getString(R.string.distance_to_point, distanceToKm));
        } else {
            locationDistanceTextView.setText("");
        }
        // Each text field is shown only when the item has that value and is hidden otherwise, so
        // the window holds just the fields present.
        if (clickedClusterItem.getTerminals().getStore() != null) {
            locationPlaceTextView.setVisibility(View.VISIBLE);
            locationPlaceTextView.setText(clickedClusterItem.getTerminals().getStore());
        } else {
            locationPlaceTextView.setVisibility(View.GONE);
        }
        if (clickedClusterItem.getTerminals().getStoreSystem() != null) {
            storeSystemTextView.setVisibility(View.VISIBLE);
            storeSystemTextView.setText(clickedClusterItem.getTerminals().getStoreSystem());
        } else {
            storeSystemTextView.setVisibility(View.GONE);
        }
        if (clickedClusterItem.getTerminals().getAddress() != null) {
            locationAddressTextView.setVisibility(View.VISIBLE);
            locationAddressTextView.setText(clickedClusterItem.getTerminals().getAddress());
        } else {
            locationAddressTextView.setVisibility(View.GONE);
        }
        if (clickedClusterItem.getTerminals().getWorkingHrs() != null) {
            locationWorkingHrsTextView.setVisibility(View.VISIBLE);
            // Working hours are parsed as HTML, so tags in the stored text become formatting.
            locationWorkingHrsTextView.setText(Html.fromHtml(clickedClusterItem.getTerminals().getWorkingHrs()));
        } else {
            locationWorkingHrsTextView.setVisibility(View.GONE);
        }
        List<ServiceIds> servicesIdsList = clickedClusterItem.getTerminals().getTerminalServicesIds();

        if (servicesIdsList != null && !servicesIdsList.isEmpty()) {
            locationServicesList.setVisibility(View.VISIBLE);
            locationServicesHeader.setVisibility(View.VISIBLE);

            List<String> servicesIds = new ArrayList<>();
            for (ServiceIds serviceIds : servicesIdsList) {
                // Collects the number of each ServiceIds entry; these are matched against
                // AppService ids.
                servicesIds.add(serviceIds.getNumber());
            }
            // With more than one id, each equalTo after the first is preceded by or(). With one id,
            // a single equalTo is added. An empty list is hidden above, as a missing one is.
            RealmQuery<AppService> servicesQuery = realm.where(AppService.class);
            if (servicesIds.size() > 1) {
                // Example: numbers "3", "7" and "9" give id == "3" OR id == "7" OR id == "9".
                servicesQuery = servicesQuery.equalTo("id", servicesIds.get(0));
                for (String servId :
                        servicesIds.subList(1, servicesIds.size())) {
                    servicesQuery = servicesQuery.or().equalTo("id", servId);
                }
            } else {
                for (String servId :
                        servicesIds) {
                    servicesQuery = servicesQuery.equalTo("id", servId);
                }
            }
            RealmResults<AppService> servicesResults = servicesQuery.findAll();
            // Detached copies go to the adapter, so it holds plain objects rather than live Realm
            // results.
            List<AppService> services = realm.copyFromRealm(servicesResults);
            locationServicesList.setAdapter(new InfoWindowServicesAdapter(context, services));
            locationServicesList.refreshView();
            locationServicesList.refresh();
            view.invalidate();
            view.requestLayout();

        } else {
            locationServicesList.setVisibility(View.GONE);
            locationServicesHeader.setVisibility(View.GONE);
        }
        // The listener only removes itself on the first layout pass and does nothing else.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The listener is told before the view is returned to the map, so it runs while the
        // contents are still being built, not after they are drawn.
        if (infoWindowDrawListener != null) {
            infoWindowDrawListener.onInfoWindowContentReady();
        }
        return view;
    }

    public void setInfoWindowDrawListener(InfoWindowDrawListener infoWindowDrawListener) {
        this.infoWindowDrawListener = infoWindowDrawListener;
    }

    /**
     * Must be set to the item to describe before the map requests contents.
     */
    public void setClickedClusterItem(TerminalsCluster clickedClusterItem) {
        this.clickedClusterItem = clickedClusterItem;
    }

    /**
     * Later calls to getInfoContents use this location; null clears the distance text.
     */
    public void setUserLocation(Location userLocation) {
        this.userLocation = userLocation;
    }
}
