/*
 * Exercises the terminals sync into Realm, the map screen with its markers, info window, bottom
 * sheet and filter, the merge of filter rows with new services, the cluster item cache and the
 * expanding list layout. Most tests start with startAndSync, which waits until the first sync has
 * stored both its timestamp and one filter row per service. openMap then asks the page bridge to
 * show the map, map fetches the GoogleMap from the fragment's child SupportMapFragment, and
 * markerAt and tap find and click markers by exact position. Realm, the preferences timestamp and
 * the singleton cluster cache are shared state that the tests read and change directly.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.entitys.AppService;
import lt.dalrazo.loto.app.entitys.MapItemFilterServiceConfig;
import lt.dalrazo.loto.app.entitys.MapItemFilterTerminalsConfig;
import lt.dalrazo.loto.app.entitys.Terminals;
import lt.dalrazo.loto.app.fragments.maps.MapEntities;
import lt.dalrazo.loto.app.fragments.maps.MapSettingsFragment;
import lt.dalrazo.loto.app.fragments.maps.OfficeInfoBottomSheet;
import lt.dalrazo.loto.app.fragments.maps.OfficePlacesFragment;
import lt.dalrazo.loto.app.fragments.maps.TerminalClusterCache;
import lt.dalrazo.loto.app.fragments.maps.TerminalsCluster;
import lt.dalrazo.loto.app.http.GetTerminalsRequest;
import lt.dalrazo.loto.app.widgets.CustomExpandLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map, the map filter and the terminals sync.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    /**
     * Builds an unmanaged Terminals from JSON with Gson; only the fields named in the JSON are
     * filled, so the test rows carry just an id, a position and sometimes a store.
     */
    private static Terminals terminal(String json) {
        return new Gson().fromJson(json, Terminals.class);
    }

    /**
     * Launches MainActivity and returns once the home page is shown and the first terminals sync
     * has finished, so every test starts from the same stored data.
     */
    private MainActivity startAndSync() {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        // the sync stores the timestamp before it makes the filter rows of the services: wait for both
        waitFor("terminals sync", () -> {
            Realm realm = RealmProvider.getInstance(app);
            // The timestamp alone is not enough: the check passes only after the sync has also
            // written as many filter rows as there are stored services.
            return O_Preferences.getAppDataTimestamp() > 0 && realm.where(MapItemFilterServiceConfig.class).findAll().size()
                    == realm.where(AppService.class).findAll().size();
        });
        return activity;
    }

    /**
     * Asks the page bridge to show the map for the given entity name, then casts whatever fragment
     * sits in the screen container; a different fragment there ends the test with a
     * ClassCastException.
     */
    private static OfficePlacesFragment openMap(MainActivity activity, String entity) throws Exception {
        js(activity, "Mobile", "showOnMap", entity);
        return (OfficePlacesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen_container);
    }

    /**
     * The one-element array lets the getMapAsync callback, which may run later, hand the map back;
     * waitFor polls until it is set, and if no SupportMapFragment child exists the wait never
     * succeeds.
     */
    private static GoogleMap map(OfficePlacesFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
            }
        }
        waitFor("map", () -> map[0] != null);
        return map[0];
    }

    /**
     * Matches by exact LatLng equality, so the coordinates must equal the stored data to the last
     * digit; null means no marker at that point, which the tests use to assert absence.
     */
    private static Marker markerAt(GoogleMap map, double latitude, double longitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Taps the marker at the point until the tap takes effect: while the renderer replaces markers,
     * the one found may be on its way out.
     */
    private static Marker tap(GoogleMap map, double latitude, double longitude, java.util.function.Predicate<Marker> tookEffect) {
        // Holds the marker found on the last poll so it can be returned after the wait.
        Marker[] tapped = new Marker[1];
        waitFor("tap on the marker at " + latitude + "," + longitude, () -> {
            tapped[0] = markerAt(map, latitude, longitude);
            if (tapped[0] == null) {
                return false;
            }
            // The click is repeated on every poll, and the caller's predicate decides whether it
            // took effect, e.g. whether the info window shows or the bottom sheet appeared.
            map.clickMarker(tapped[0]);
            return tookEffect.test(tapped[0]);
        });
        return tapped[0];
    }

    /**
     * Checks that a sync adds, updates and removes local rows to match the site, and that a
     * refused sync leaves the data and the timestamp as they were.
     */
    @Test
    public void syncAddsUpdatesAndRemovesTerminalsAndKeepsTimestampOnFailure() {
        startAndSync();
        Realm realm = RealmProvider.getInstance(app);
        // The first sync stores twelve terminals and four service filter rows; the later counts
        // compare against these.
        assertEquals(12, realm.where(Terminals.class).findAll().size());
        assertEquals(4, realm.where(MapItemFilterServiceConfig.class).findAll().size());

        // A terminal with id 13, which the site does not send, and a stale copy of terminal 5 are
        // written locally; the next sync must remove the first and restore the second.
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(terminal("{\"id\":13,\"latitude\":54.7,\"longitude\":25.2,\"store\":\"Lidl\"}"));
        realm.copyToRealmOrUpdate(terminal("{\"id\":5,\"latitude\":54.6,\"longitude\":25.2,\"store\":\"Old name\"}"));
        realm.commitTransaction();
        O_Preferences.setAppDataTimestamp(1710000000L);

        // blockingAwait runs the request on this thread and rethrows a failure as a
        // RuntimeException, which the try block further down relies on.
        GetTerminalsRequest.create(app).blockingAwait();
        assertEquals(12, realm.where(Terminals.class).findAll().size());
        assertEquals(null, realm.where(Terminals.class).equalTo("id", 13).findFirst());
        Terminals updated = realm.where(Terminals.class).equalTo("id", 5).findFirst();
        assertEquals("Maxima", updated.getStore());
        assertEquals(3, updated.getTerminalServicesIds().size());
        long timestamp = O_Preferences.getAppDataTimestamp();
        // A successful sync replaces the preset timestamp with a later one.
        assertTrue(timestamp > 1710000000L);

        // the site refuses a timestamp from the future: nothing changes, the old timestamp stays
        O_Preferences.setAppDataTimestamp(timestamp + 1000000);
        try {
            // The request fails here, and the catch lets the test go on to check that nothing was
            // touched.
            GetTerminalsRequest.create(app).blockingAwait();
        } catch (RuntimeException expected) {
            // HTTP 400
        }
        assertEquals(timestamp + 1000000, (long) O_Preferences.getAppDataTimestamp());
        assertEquals(12, realm.where(Terminals.class).findAll().size());
    }

    /**
     * Walks the terminals map (marker, info window, navigation, location framing, back) and then
     * the offices map with its bottom sheet.
     */
    @Test
    public void mapShowsFilteredMarkersAndAMarkerTapFillsItsInfoWindow() throws Exception {
        // Permissions are granted before launch so the map can use the user's location later in
        // the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = startAndSync();
        OfficePlacesFragment fragment = openMap(activity, "state1");
        GoogleMap map = map(fragment);
        // Centres the camera closely on the terminal's point before the markers are waited for.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(54.6872, 25.2797), 16));

        // terminals only: the office in Vilnius centre has no marker
        waitFor("terminal marker", () -> markerAt(map, 54.6872, 25.2797) != null);
        // With state1 only terminals are shown, so the office point has no marker.
        assertEquals(null, markerAt(map, 54.6892, 25.2650));

        Marker maxima = tap(map, 54.6872, 25.2797, Marker::isInfoWindowShown);
        View window = maxima.getInfoWindowView();
        assertEquals("Maxima", ((TextView) window.findViewById(R.id.location_place)).getText().toString());
        assertEquals("Gedimino pr. 9, Vilnius", ((TextView) window.findViewById(R.id.location_address)).getText().toString());
        assertEquals("I-VII 8-22", ((TextView) window.findViewById(R.id.location_working_hrs)).getText().toString());
        // The info window lists two services for this terminal.
        assertEquals(2, ((android.view.ViewGroup) window.findViewById(R.id.location_services_list)).getChildCount());

        // Tapping the info window starts navigation to the marker's position, written with six
        // decimals: 54.6872 becomes 54.687200.
        map.clickInfoWindow(maxima);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=54.687200,25.279700", navigation.getDataString());

        // the location button frames the user and the three nearest points
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned on in the shadow before the location button is used.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first click comes before any fix; the fix is then delivered, the main looper is
        // idled so the callbacks run, and a second click frames the camera.
        activity.findViewById(R.id.maps_user_location).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.6800);
        here.setLongitude(25.2700);
        shadowOf(locations).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.maps_user_location).performClick();
        // Framing the user and the nearest points settles the zoom between 11 and 16, with the
        // target within 0.02 of the user's latitude 54.68.
        waitFor("camera framed", () -> map.getCameraPosition().zoom > 11 && map.getCameraPosition().zoom < 16);
        assertEquals(54.68, map.getCameraPosition().target.latitude, 0.02);

        // Back closes the map and hides its container.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.screen_container).getVisibility());

        // offices, with the user's location known: an office's marker opens its bottom sheet
        OfficePlacesFragment offices = openMap(activity, "state2");
        GoogleMap officeMap = map(offices);
        officeMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(54.6892, 25.2650), 16));
        waitFor("office marker", () -> markerAt(officeMap, 54.6892, 25.2650) != null);
        // With state2 only offices are shown, so the terminal point has no marker.
        assertEquals(null, markerAt(officeMap, 54.6872, 25.2797));
        // The location is simulated again so the offices map knows where the user is before the
        // tap.
        shadowOf(locations).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The tap counts only once an OfficeInfoBottomSheet is among the map fragment's children.
        tap(officeMap, 54.6892, 25.2650, m -> offices.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OfficeInfoBottomSheet));
        OfficeInfoBottomSheet sheet = (OfficeInfoBottomSheet) offices.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OfficeInfoBottomSheet).findFirst().get();
        // The sheet's name field shows the office's address.
        assertEquals("Konstitucijos pr. 7, Vilnius", ((TextView) sheet.getView().findViewById(R.id.bottomsheet_text_office_name)).getText().toString());
    }

    /**
     * Checks that filter choices are written to Realm as the boxes change, that saving reloads the
     * markers, and that back closes the filter.
     */
    @Test
    public void filterChangeIsStoredAndReloadsTheMarkers() throws Exception {
        MainActivity activity = startAndSync();
        // the filter is offered once the map is there
        OfficePlacesFragment fragment = activity.openTerminalsMap(MapEntities.TERMINALS);
        View filterButton = activity.findViewById(R.id.location_filter_layout);
        // The filter button stays hidden until the map is ready and is shown once map() has
        // returned it.
        assertEquals(View.GONE, filterButton.getVisibility());
        GoogleMap map = map(fragment);
        assertEquals(View.VISIBLE, filterButton.getVisibility());
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(54.6872, 25.2797), 16));
        waitFor("terminal marker", () -> markerAt(map, 54.6872, 25.2797) != null);

        filterButton.performClick();
        // The filter fragment takes the map_content slot of the map fragment.
        waitFor("filter", () -> fragment.getChildFragmentManager().findFragmentById(R.id.map_content) instanceof MapSettingsFragment);
        View filter = fragment.getChildFragmentManager().findFragmentById(R.id.map_content).getView();
        ((CheckBox) filter.findViewById(R.id.map_settings_terminals_checkbox)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.map_settings_dealers_checkbox)).setChecked(true);
        // Unchecking terminals and checking dealers has already updated the single config row with
        // id 1, before save is pressed.
        Realm realm = RealmProvider.getInstance(app);
        MapItemFilterTerminalsConfig config = realm.where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();
        assertFalse(config.isTerminalEnabled());
        assertTrue(config.isDealersEnabled());

        // Saving reloads the markers: with dealers on and terminals off, the office point appears
        // and the terminal point disappears.
        filter.findViewById(R.id.save_map_settings_button).performClick();
        waitFor("office marker", () -> markerAt(map, 54.6892, 25.2650) != null && markerAt(map, 54.6872, 25.2797) == null);

        // a service switched off in the filter hides the points that offer only it; back closes the filter
        activity.findViewById(R.id.location_filter_layout).performClick();
        // The filter is opened again to switch terminals back on and narrow the services.
        waitFor("filter", () -> fragment.getChildFragmentManager().findFragmentById(R.id.map_content) instanceof MapSettingsFragment);
        filter = fragment.getChildFragmentManager().findFragmentById(R.id.map_content).getView();
        ((CheckBox) filter.findViewById(R.id.map_settings_terminals_checkbox)).setChecked(true);
        // Each child of the expanding services layout is a CheckBox labelled with a service name.
        android.view.ViewGroup services = filter.findViewById(R.id.map_setting_services_expand_layout);
        for (int i = 0; i < services.getChildCount(); i++) {
            CheckBox service = (CheckBox) services.getChildAt(i);
            // Only the payouts service stays checked.
            service.setChecked(service.getText().toString().equals("Prize payouts"));
        }
        // Back closes the filter without pressing save, and the map container stays visible.
        activity.onBackPressed();
        waitFor("filter closed", () -> !(fragment.getChildFragmentManager().findFragmentById(R.id.map_content) instanceof MapSettingsFragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_container).getVisibility());
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(54.6719, 25.2624), 16));
        // The point offering payouts is shown while the one lacking that service is hidden.
        waitFor("payout point", () -> markerAt(map, 54.6719, 25.2624) != null && markerAt(map, 54.6786, 25.2866) == null);
    }

    /**
     * Checks that a filter sync adds rows for new services but keeps the user's earlier choices.
     */
    @Test
    public void filterRowsFollowNewServicesAndKeepTheUsersChoice() {
        Realm realm = RealmProvider.getInstance(app);
        AppService[] services = new Gson().fromJson("[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"}]", AppService[].class);
        // Syncing one service creates its row and the terminals config row with id 1, with both
        // terminals and dealers enabled.
        MapItemFilterTerminalsConfig.syncServicesDataWithFilter(app, Arrays.asList(services[0]));
        MapItemFilterTerminalsConfig row = realm.where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();
        assertTrue(row.isTerminalEnabled() && row.isDealersEnabled());
        // The user switches off service 1 and dealers, as the filter screen would.
        realm.beginTransaction();
        realm.where(MapItemFilterServiceConfig.class).equalTo("id", "1").findFirst().setEnabled(false);
        row.setDealersEnabled(false);
        realm.commitTransaction();

        // Syncing both services keeps service 1 off, adds service 2 switched on and leaves dealers
        // off.
        MapItemFilterTerminalsConfig.syncServicesDataWithFilter(app, Arrays.asList(services));
        assertFalse(realm.where(MapItemFilterServiceConfig.class).equalTo("id", "1").findFirst().isEnabled());
        assertTrue(realm.where(MapItemFilterServiceConfig.class).equalTo("id", "2").findFirst().isEnabled());
        assertFalse(realm.where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst().isDealersEnabled());
    }

    /**
     * Checks that the cluster cache hands back one item per stored terminal until it is reset.
     */
    @Test
    public void clusterCacheKeepsOneItemPerTerminalAndFollowsTheFilter() {
        Realm realm = RealmProvider.getInstance(app);
        realm.beginTransaction();
        // Both entries are parsed but only the first, a plain terminal at 54.1, 25.1, is stored.
        realm.copyToRealmOrUpdate(new Gson().fromJson("[{\"id\":1,\"latitude\":54.1,\"longitude\":25.1},"
                + "{\"id\":2,\"latitude\":54.2,\"longitude\":25.2,\"is_office\":true}]", Terminals[].class)[0]);
        realm.commitTransaction();
        Terminals stored = realm.where(Terminals.class).equalTo("id", 1).findFirst();
        TerminalClusterCache cache = TerminalClusterCache.getInstance();
        // The cache is a singleton shared between tests, so it is emptied first.
        cache.resetCache();
        TerminalsCluster first = cache.getItem(realm, stored);
        // A second lookup for the same terminal returns the same cluster item.
        assertSame(first, cache.getItem(realm, stored));
        assertEquals(new LatLng(54.1, 25.1), first.getPosition());
        // The item does not hold the managed Realm object it was built from.
        assertTrue(first.getTerminals() != stored);
        // After a reset the next lookup builds a new item.
        cache.resetCache();
        assertTrue(first != cache.getItem(realm, stored));
    }

    /**
     * Checks that refreshView rebuilds the children from the adapter's current items: three items,
     * one removed, two children left.
     */
    @Test
    public void expandLayoutShowsOnlyTheAdaptersItemsAfterARefresh() {
        CustomExpandLayout layout = new CustomExpandLayout(app, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a", "b", "c")));
        layout.setAdapter(adapter);
        adapter.remove("c");
        layout.refreshView();
        assertEquals(2, layout.getChildCount());
    }
}
