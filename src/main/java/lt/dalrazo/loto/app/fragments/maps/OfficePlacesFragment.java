/*
 * Shows terminals and offices on a Google Map as clustered markers, filtered by settings stored in
 * Realm, and frames the camera around the user's location and the nearest items. The
 * GoogleApiClient is built in onViewCreated and connected in onResume. onConnected builds the
 * LocationRequest that updateLocation submits, and locationListener stores a single fix and then
 * unregisters itself. onMapReady builds the ClusterManager and calls refreshItems, which reads the
 * filter config, loads matching Terminals on a worker thread through TerminalClusterCache and
 * re-clusters on the main thread. isMapLoaded and shouldShowLocationOnLoad hold back
 * showUserLocation's camera move until the map's load callback has fired.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.entitys.MapItemFilterServiceConfig;
import lt.dalrazo.loto.app.entitys.MapItemFilterTerminalsConfig;
import lt.dalrazo.loto.app.entitys.Office;
import lt.dalrazo.loto.app.entitys.Terminals;
import lt.dalrazo.loto.app.fragments.BaseFragment;
import lt.dalrazo.loto.app.fragments.EventService;
import lt.dalrazo.loto.app.tools.AppScreen;
import lt.dalrazo.loto.app.tools.NetworkUtils;
import lt.dalrazo.loto.app.tools.OpenIntents;
import lt.dalrazo.loto.app.tools.RuntimePermissionUtil;

public class OfficePlacesFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, EventService {

    private static final String TAG = "OfficePlacesFragment";
    /**
     * Argument key that holds the MapEntities constant's name; onCreate reads it back with valueOf
     * and falls back to ALL when it is absent.
     */
    private static final String KEY_MAP_ENTITIES_TO_SHOW = "key_map_entities_to_show";
    /**
     * Padding in dp around the bounds built in showUserLocation; it is converted to pixels by
     * display density, so 100 dp becomes 300 px at a density of 3.
     */
    private static final float ZOOM_BOUNDS_PADDING = 100;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only enables location
     * when a granted result carries this code.
     */
    private static final int OFFICE_PLACES_USER_LOCATION_PERMISSION_KEY = 125;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private ImageView userLocationButton;
    private ClusterManager<TerminalsCluster> mClusterManager;
    /**
     * Wraps the distance-based clustering algorithm and is installed as the cluster manager's
     * algorithm; refreshItems calls cacheItems on it with the current zoom after new items are
     * added.
     */
    private ClusterCachedDecorator<TerminalsCluster> precacheAlgorithm;
    /**
     * Gates the showUserLocation call at the end of each path through refreshItems.
     */
    private boolean canZoom = true;
    private MapEntities mapEntitiesToShow;
    /**
     * Set only by the map-loaded callback; until then showUserLocation records
     * shouldShowLocationOnLoad instead of moving the camera.
     */
    private boolean isMapLoaded = false;
    /**
     * Deferred request to frame the user; the map-loaded callback reads it and replays
     * showUserLocation once loading finishes.
     */
    private boolean shouldShowLocationOnLoad = false;
    private boolean listeningLocationUpdates = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last fix from the fused provider, null until locationListener first fires; showUserLocation
     * and the item click handler both depend on it.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private MarkerInfoWindowAdapter markerAdapter;
    private FrameLayout filterLayout;
    private FrameLayout mapsContainer;

    /**
     * Takes one location, stores it, passes it to the info window adapter and then unregisters
     * itself, so each updateLocation call yields at most one stored fix.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            mLastLocation = location;


            if (markerAdapter != null) {
                markerAdapter.setUserLocation(mLastLocation);
            }

            // Removing the listener here turns the 5000 ms periodic request into a single fix; a
            // fresh fix needs another updateLocation call.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    };

    /**
     * Only the enum's name goes into the arguments bundle, which the framework keeps across
     * fragment recreation.
     */
    public static OfficePlacesFragment newInstance(MapEntities mapEntitiesToShow) {
        OfficePlacesFragment fragment = new OfficePlacesFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putString(KEY_MAP_ENTITIES_TO_SHOW, mapEntitiesToShow.name());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A name that matches no constant would make valueOf throw IllegalArgumentException.
        mapEntitiesToShow = MapEntities.valueOf(getArguments().getString(KEY_MAP_ENTITIES_TO_SHOW, MapEntities.ALL.name()));

        // Writes the terminal and office flags into the persisted filter config before any refresh
        // reads it: OFFICES enables only dealers (offices), TERMINALS only terminals, ALL both.
        switch (mapEntitiesToShow) {
            case ALL:
                handleTerminalAndOfficeSettingsVisibility(true, true);
                break;
            case OFFICES:
                handleTerminalAndOfficeSettingsVisibility(false, true);
                break;
            case TERMINALS:
                handleTerminalAndOfficeSettingsVisibility(true, false);
                break;
            default:
                handleTerminalAndOfficeSettingsVisibility(true, true);
                break;
        }


        logPageRelatedEvent(requireActivity().getApplicationContext(), AppScreen.OFFICE_PLACES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_places, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initItems(view);
    }

    /**
     * Builds the client only once per fragment instance; connecting is left to onResume, and
     * onConnected then prepares the LocationRequest.
     */
    private void initLocationClient() {
        if (mGoogleApiClient == null) {
            // Create an instance of GoogleAPIClient.
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

    }

    private void initItems(View view) {
        initLocationClient();
        userLocationButton = view.findViewById(R.id.maps_user_location);
        filterLayout = view.findViewById(R.id.location_filter_layout);

        // Initial camera at a fixed target and zoom 5.25, used before any items or location are
        // known.
        GoogleMapOptions options = new GoogleMapOptions();
        options.camera(
                new CameraPosition.Builder().target(new LatLng(55.20851050, 24.00159460)).zoom(5.25f)
                        .build());
        mapFragment = SupportMapFragment.newInstance(options);

        // commitNow attaches the map fragment synchronously, so getMapAsync is called on a
        // fragment that is already in place.
        getChildFragmentManager().beginTransaction().replace(R.id.maps_container, mapFragment).commitNow();
        mapFragment.getMapAsync(OfficePlacesFragment.this);
        initClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // connect completes asynchronously, so updateLocation here only submits a request when the
        // client already reports connected and onConnected has built mLocationRequest.
        mGoogleApiClient.connect();
        updateLocation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates are removed and the client disconnected only when it is connected; onResume
        // connects it again.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
            mGoogleApiClient.disconnect();
        }
    }

    private void initClickListeners() {
        userLocationButton.setOnClickListener(OfficePlacesFragment.this);
        filterLayout.setOnClickListener(OfficePlacesFragment.this);
    }

    @Override
    public void onClick(View v) {
        // The location button closes any open info window and frames the user; the filter bar
        // clears the map and all cluster items before opening the settings screen.
        switch (v.getId()) {
            case R.id.maps_user_location:
                hideInfoWindow();
                showUserLocation();
                break;
            case R.id.location_filter_layout:
                hideInfoWindow();
                mMap.clear();
                // The main thread holds the lock while starting the worker and then waits on it;
                // the worker clears the items, posts cluster() to the main thread and notifies, so
                // clearing has finished before the filter is scheduled.
                final Object lock = new Object();
                Thread thread = new Thread(() -> {
                    synchronized (lock) {
                        mClusterManager.clearItems();
                        getActivity().runOnUiThread(() -> {
                            mClusterManager.cluster();

                        });

                        lock.notify();
                    }
                });
                synchronized (lock) {
                    // Started while the lock is held, so its notify cannot come before the wait.
                    thread.start();
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // openFilter is queued after the worker's posted cluster() call, and the 250
                    // ms delay lets the emptied map redraw first.
                    new Handler(Looper.getMainLooper()).postDelayed(this::openFilter, 250);
                }
                break;
        }
    }

    /**
     * Adds the settings fragment over R.id.map_content on the child back stack; when its listener
     * fires, the entry is popped and refreshItems reloads the map with the new filters.
     */
    private void openFilter() {


        MapSettingsFragment fragment = MapSettingsFragment.newInstance();
        fragment.setListener(() -> {
            getChildFragmentManager().popBackStack();
            // Posting runs refreshItems later on the main thread, after the asynchronous pop has
            // been handled.
            getView().post(this::refreshItems);

        });

        getChildFragmentManager().beginTransaction().add(R.id.map_content, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open settings screen and reloads items; only when the child back
        // stack is empty does the press go to BaseFragment.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            getView().post(this::refreshItems);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * With a fix and a map view, frames the user together with the three nearest items. Otherwise
     * it shows a toast (when visible) if neither GPS nor network location is enabled, or else asks
     * for a new fix.
     */
    public void showUserLocation() {
        if (mLastLocation != null && mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    // Before the map has loaded, the request is only recorded; the load callback
                    // in onMapReady calls this method again.
                    if (isMapLoaded) {
                        shouldShowLocationOnLoad = false;

                        final LatLng userLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                        // The algorithm's getItems returns every added item, not only the clusters
                        // currently on screen.
                        Collection<TerminalsCluster> allClusters = mClusterManager.getAlgorithm().getItems();


                        // Keyed by distance in metres, so iteration runs nearest first; two items
                        // at exactly the same distance share a key, and the later one replaces the
                        // earlier.
                        TreeMap<Float, Location> locationCopyTreeMap = new TreeMap<>();

                        float nearestClusterDistance = 0;
                        Location closestLocation = null;

                        for (TerminalsCluster terminalsCluster : allClusters) {
                            Terminals terminal = terminalsCluster.getTerminals();
                            Location location = new Location("");
                            // floatValue narrows each coordinate to float precision before the
                            // distance is measured.
                            location.setLatitude(terminal.getLatitude().floatValue());
                            location.setLongitude(terminal.getLongitude().floatValue());

                            float distance = location.distanceTo(mLastLocation);

                            // A distance of 0 doubles as "none found yet"; closestLocation is only
                            // used below to check that some item was found.
                            if (nearestClusterDistance == 0 || nearestClusterDistance > distance) {
                                nearestClusterDistance = distance;
                                closestLocation = location;
                            }

                            locationCopyTreeMap.put(distance, location);
                        }


                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        if (closestLocation != null) {
                            // Include the three nearest points in the bounds
                            int j = 0;
                            // Takes the first three entries in distance order: with items at 400
                            // m, 1200 m, 2500 m and 9000 m, the first three are included and the
                            // loop stops at the fourth.
                            for (Map.Entry<Float, Location> entry : locationCopyTreeMap.entrySet()) {
                                if (j < 3) {
                                    builder.include(new LatLng(entry.getValue().getLatitude(), entry.getValue().getLongitude()));
                                } else {
                                    break;
                                }
                                j++;
                            }
                        }


                        // The user's point is always included, so with no items the bounds shrink
                        // to that single point.
                        builder.include(userLatLng);

                        int padding = (int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, ZOOM_BOUNDS_PADDING, getResources().getDisplayMetrics());
                        // This runs only after the map has loaded, because of the post onto the
                        // map view and the isMapLoaded check.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));

                    } else {
                        shouldShowLocationOnLoad = true;
                    }
                }
            });
            return;
        }

        if (getContext() != null && !NetworkUtils.isGPSEnabled(getContext()) && !NetworkUtils.isNetworkProviderEnabled(getContext())) {
            if (isVisible()) {
                Toast.makeText(getContext(), getString(R.string.enable_location_service_message), Toast.LENGTH_LONG).show();
            }
        } else {
            updateLocation();
        }
    }


    /**
     * Runs when the map is ready. It configures the UI, enables the my-location layer if
     * permission is held, and builds the clusterer, which triggers the first refreshItems. It then
     * registers the load callback that replays a deferred showUserLocation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        setupMapUi();

        mMap.setOnMyLocationButtonClickListener(OfficePlacesFragment.this);
        enableMyLocation();

        setUpClusterer(googleMap);

        mMap.setOnMapLoadedCallback(() -> {
            isMapLoaded = true;
            if (shouldShowLocationOnLoad) {
                enableMyLocation();
                showUserLocation();
            }
        });
    }

    /**
     * Hides the built-in zoom, toolbar and my-location buttons; the layout's own
     * R.id.maps_user_location button drives showUserLocation instead.
     */
    private void setupMapUi() {
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }


    /**
     * Wires the ClusterManager into the map's camera-idle, marker-click and info-window hooks,
     * installs the custom renderer and the caching algorithm, and then loads the items.
     */
    private void setUpClusterer(GoogleMap googleMap) {
        precacheAlgorithm = new ClusterCachedDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>());

        mClusterManager = new ClusterManager<>(getActivity(), googleMap);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.

        googleMap.setOnCameraIdleListener(mClusterManager);

        googleMap.setOnMarkerClickListener(mClusterManager);

        mClusterManager.setAnimation(true);

        CustomClusterRenderer renderer = new CustomClusterRenderer(getContext(), googleMap,
                mClusterManager);

        mClusterManager.setRenderer(renderer);

        mClusterManager.setAlgorithm(precacheAlgorithm);

        // The marker manager hands info window requests to each marker collection's adapter, so
        // markerAdapter, set on the collection below, serves item markers.
        mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());

        // Tapping an item's info window starts navigation to that marker's position.
        mClusterManager.getMarkerCollection().setOnInfoWindowClickListener(marker -> {
            OpenIntents.openNavigationToPoint(getActivity(), marker.getPosition().latitude, marker.getPosition().longitude);
        });

        // The adapter starts with mLastLocation as it is now, possibly null; locationListener
        // passes it later fixes.
        markerAdapter = new MarkerInfoWindowAdapter(getContext(), mLastLocation, getRealm());
        mClusterManager.getMarkerCollection().setInfoWindowAdapter(markerAdapter);

        mMap.setOnMarkerClickListener(mClusterManager);
        // Tapping a cluster zooms in 1.3 levels centred on it; returning true suppresses the
        // default cluster handling.
        mClusterManager.setOnClusterClickListener(cluster -> {

            new Handler(Looper.getMainLooper()).post(
                    () -> googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), googleMap.getCameraPosition().zoom + 1.3f)));

            return true;
        });

        // Returning false lets the default behaviour open the item's info window; the draw
        // listener then moves the camera once that window has been drawn.
        mClusterManager.setOnClusterItemClickListener(cluster -> {
            // An office, with the user's location known, is shown in a bottom sheet instead.
            if (cluster.getTerminals().isOffice() && mLastLocation != null) {
                Terminals terminal = cluster.getTerminals();
                OfficeInfoBottomSheet.newInstance(new Office(cluster.getPosition(), terminal.getAddress(), terminal.getWorkingHrs()), mLastLocation)
                        .show(getChildFragmentManager(), null);
                return true;
            }
            markerAdapter.setClickedClusterItem(cluster);
            markerAdapter.setInfoWindowDrawListener(() -> {
                getActivity().getWindow().getDecorView().post(() -> {

                    float zoom = googleMap.getCameraPosition().zoom;
                    float zoomLevel = zoom;

                    int y;
                    // Below zoom 15 the camera also zooms in 1.3 levels and the offset is 80 /
                    // 2^zoom degrees of latitude; from 15 up the zoom is kept and the offset is
                    // 160 / 2^zoom. At zoom 14, 80 / 16384 gives about 0.0049 degrees; at zoom 16,
                    // 160 / 65536 gives about 0.0024 degrees.
                    if (zoom < 15) {
                        zoomLevel = googleMap.getCameraPosition().zoom + 1.3f;
                        y = 80;
                    } else {
                        y = 160;
                    }
                    // Shift the target north so the info window stays in view
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cluster.getPosition().latitude
                            + y / Math.pow(2, googleMap.getCameraPosition().zoom), cluster.getPosition().longitude), zoomLevel));
                });
            });

            return false;
        });

        refreshItems();
    }

    private void hideInfoWindow() {
        if (markerAdapter != null && markerAdapter.getLastMarker() != null) {
            markerAdapter.getLastMarker().hideInfoWindow();
        }
    }

    /**
     * Clears the items and reads the enabled services and the filter config row with id 1. If that
     * row is missing, or no services and neither type are enabled, it clusters the empty set.
     * Otherwise a worker thread queries Terminals, builds items through TerminalClusterCache and
     * hands them to the cluster manager.
     */
    public void refreshItems() {
        filterLayout.setVisibility(View.VISIBLE);
        mClusterManager.clearItems();
        hideInfoWindow();

        List<MapItemFilterServiceConfig> servicesEnabledList = getRealm().copyFromRealm(getRealm().where(MapItemFilterServiceConfig.class)
                .equalTo("isEnabled", true).findAll());
        MapItemFilterTerminalsConfig mapItemFilterTerminalsConfig = getRealm().where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();

        if (mapItemFilterTerminalsConfig != null) {
            // Detached copy, so the worker thread can read the flags without touching objects from
            // this thread's Realm.
            final MapItemFilterTerminalsConfig filterTerminalsConfig = getRealm().copyFromRealm(mapItemFilterTerminalsConfig);

            List<String> terminalServicesIds = new ArrayList<>();
            for (MapItemFilterServiceConfig service : servicesEnabledList) {
                terminalServicesIds.add(service.getId());
            }

            final String[] serviceIdArray = terminalServicesIds.toArray(new String[terminalServicesIds.size()]);

            if (serviceIdArray.length <= 0 && !filterTerminalsConfig.isTerminalEnabled() && !filterTerminalsConfig.isDealersEnabled()) {
                if (terminalServicesIds.size() == 0 && !filterTerminalsConfig.isDealersEnabled() && !filterTerminalsConfig.isTerminalEnabled()) {
                    mClusterManager.clearItems();
                }
                mClusterManager.cluster();

                if (canZoom) {
                    showUserLocation();
                }
            } else {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A Realm is obtained on the worker thread, because Realm objects stay
                        // tied to the thread that opened them; it is closed once the items have
                        // been built.
                        Realm realm = RealmProvider.getInstance(getContext());
                        RealmResults<Terminals> results;

                        // With no enabled service ids, every terminal with coordinates is loaded,
                        // and the type flags below do all the filtering.
                        if (serviceIdArray.length > 0) {
                            results = realm.where(Terminals.class).in("terminalServicesIds.serviceId", serviceIdArray)
                                    .findAll().where().isNotNull("latitude").isNotNull("longitude").findAll();
                        } else {
                            results = realm.where(Terminals.class)
                                    .findAll().where().isNotNull("latitude").isNotNull("longitude").findAll();
                        }

                        // rebuildCache clears the singleton and refills it for the current
                        // filters, so getItem below returns those same instances.
                        TerminalClusterCache.getInstance().rebuildCache(getContext());
                        final List<TerminalsCluster> terminalsClusters = new ArrayList<>();

                        // isOffice decides which check a terminal can pass, so each one becomes at
                        // most one item: terminals when terminals are enabled, offices when
                        // dealers are enabled.
                        for (Terminals terminal : results) {
                            if (filterTerminalsConfig.isTerminalEnabled() && !terminal.isOffice()
                                    && terminal.getLatitude() != null && terminal.getLongitude() != null) {

                                terminalsClusters.add(TerminalClusterCache.getInstance().getItem(realm, terminal));
                            }

                            if (filterTerminalsConfig.isDealersEnabled() && terminal.isOffice()
                                    && terminal.getLatitude() != null && terminal.getLongitude() != null) {

                                terminalsClusters.add(TerminalClusterCache.getInstance().getItem(realm, terminal));
                            }
                        }

                        mClusterManager.addItems(terminalsClusters);

                        if (!realm.isClosed()) {
                            realm.close();
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // Items are cached for the current zoom on the main thread, and
                                // the cluster() call one second later redraws the map.
                                precacheAlgorithm.cacheItems(mMap.getCameraPosition().zoom);

                                if (canZoom) {
                                    showUserLocation();
                                }


                                if (getActivity() != null) {
                                    // The getActivity checks skip the work if the fragment has
                                    // been detached in the meantime.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                        if (getActivity() != null) {
                                            mClusterManager.cluster();
                                        }

                                    }, 1000);
                                }
                            });
                        }

                    }
                });
                thread.start();
            }
        } else {
            // With no config row, nothing is loaded and the empty set is clustered.
            mClusterManager.cluster();

            if (canZoom) {
                showUserLocation();
            }
        }
    }

    /**
     * Forces the filters to show both types with every service enabled, then requests a fix,
     * reloads the items and frames the user. Setting shouldShowLocationOnLoad first lets the load
     * callback do the framing if the map has not loaded yet.
     */
    public void showAllTerminalsAndOffices() {
        shouldShowLocationOnLoad = true;
        handleTerminalAndOfficeSettingsVisibility(true, true);
        enableAllServices();

        updateLocation();
        refreshItems();
        showUserLocation();
    }

    /**
     * Same sequence as showAllTerminalsAndOffices, but only terminals are enabled.
     */
    public void showAllTerminals() {
        shouldShowLocationOnLoad = true;
        handleTerminalAndOfficeSettingsVisibility(true, false);
        enableAllServices();

        updateLocation();
        refreshItems();
        showUserLocation();
    }

    /**
     * Updates the persisted config row with id 1 inside a write transaction; when no such row
     * exists, nothing changes.
     */
    private void handleTerminalAndOfficeSettingsVisibility(boolean terminalsEnabled, boolean officesEnabled) {
        MapItemFilterTerminalsConfig terminalsFilterConfig = getRealm().where(MapItemFilterTerminalsConfig.class)
                .equalTo("id", 1).findFirst();

        if (terminalsFilterConfig != null) {
            getRealm().beginTransaction();
            terminalsFilterConfig.setDealersEnabled(officesEnabled);
            terminalsFilterConfig.setTerminalEnabled(terminalsEnabled);
            getRealm().copyToRealmOrUpdate(terminalsFilterConfig);
            getRealm().commitTransaction();
        }
    }

    /**
     * Sets every service filter to enabled within a single write transaction.
     */
    private void enableAllServices() {
        RealmResults<MapItemFilterServiceConfig> terminalFilterServices = getRealm().where(MapItemFilterServiceConfig.class)
                .findAll();

        getRealm().beginTransaction();
        for (MapItemFilterServiceConfig service : terminalFilterServices) {
            service.setEnabled(true);
        }
        getRealm().copyToRealmOrUpdate(terminalFilterServices);
        getRealm().commitTransaction();
    }

    /**
     * Same sequence as showAllTerminalsAndOffices, but only offices are enabled.
     */
    public void showAllOffices() {
        shouldShowLocationOnLoad = true;
        handleTerminalAndOfficeSettingsVisibility(false, true);
        enableAllServices();

        updateLocation();
        refreshItems();
        showUserLocation();
    }

    /**
     * Returning false keeps the map's default my-location behaviour.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Turns on the my-location layer only when permission is held and the map exists; otherwise
     * ensureLocationPermission has already asked, and a grant enables it in
     * onRequestPermissionsResult.
     */
    private void enableMyLocation() {
        if (ensureLocationPermission() && mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    /**
     * Asks for the location permission when it is missing; the answer comes to
     * onRequestPermissionsResult.
     */
    private boolean ensureLocationPermission() {
        // Only fine location counts as granted here, although both permissions are requested.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                OFFICE_PLACES_USER_LOCATION_PERMISSION_KEY);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that RuntimePermissionUtil does not accept go to super; accepted results with
        // another request code are ignored.
        if (RuntimePermissionUtil.verifyPermissionResults(grantResults, permissions)) {
            if (requestCode == OFFICE_PLACES_USER_LOCATION_PERMISSION_KEY) {
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                }
                updateLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Requests one fix with the request built in onConnected; locationListener takes it.
     */
    private void updateLocation() {
        // Nothing is requested until the client is connected and onConnected has built the
        // request; a missing permission triggers a permission request instead.
        if (ensureLocationPermission() && mGoogleApiClient.isConnected() && mLocationRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Low-power request with a 5000 ms interval. It is built here and submitted by updateLocation.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationRequest.setInterval(5000);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener without disconnecting; onPause is where the client disconnects.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
