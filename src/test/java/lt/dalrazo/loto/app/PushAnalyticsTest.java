/*
 * Robolectric tests that drive the app through helpers inherited from AppTestSupport and check the
 * results in what the platform records: posted notifications, and log lines that ShadowLog keeps
 * under the FirebaseAnalytics and FirebaseCrashlytics tags. Push messages go through deliver,
 * which first resolves the messaging service from the manifest and then starts it. The analytics
 * test depends on the order of its steps: launch and home page, then login and session refresh,
 * then bridge calls made through js. Its later page_view check expects is_logged_in=true, which
 * holds only because login ran first. The remaining tests call barcode classification, the
 * platform wrapper functions and the cluster cache directly, with no activity.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.PlatformApiWrappers;
import com.google.firebase.PlatformApiWrappersKt;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import java.util.List;
import java.util.stream.Collectors;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.enums.BarcodeType;
import lt.dalrazo.loto.app.fragments.maps.ClusterCachedDecorator;
import lt.dalrazo.loto.app.tools.O_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Push notifications, analytics and the library calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest extends AppTestSupport {

    /**
     * Gives the message text of every entry logged under the tag, in logging order, so a test can
     * match exact strings such as "userId 101".
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** A message delivered as the push service delivers it, to the service the manifest names for it. */
    private void deliver(Intent message) {
        // Resolving through the package manager checks that the manifest routes this action to
        // exactly one service; zero or several fail here, before anything is delivered.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(message, 0);
        assertEquals(1, services.size());
        message.setComponent(new ComponentName(app, services.get(0).serviceInfo.name));
        // Creating the service and then calling startCommand (flags 0, start id 1) hands the
        // intent to it through onStartCommand, the way a started service receives it.
        Robolectric.buildService(lt.dalrazo.loto.app.tools.MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void dataMessageShowsNotificationThatOpensTheApp() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This message carries only a notification body key, and the assertion below expects the
        // app itself to post nothing for it.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
                .putExtra("gcm.notification.body", "only shown by the system"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // A data key ("draw") makes the app post a notification; get(0) below fails with an index
        // error if nothing was posted.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1").putExtra("draw", "2026-12-18"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bulve", shown.getChannelId());
        // Beyond naming "bulve" on the notification, the channel must also exist in the manager,
        // so the app has to create it.
        assertNotNull(notifications.getNotificationChannel("bulve"));
        assertEquals("Namas", shown.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved intent must target MainActivity, so tapping the notification
        // opens the app.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pageViewsEventsAndUserIdReachAnalytics() throws Exception {
        MainActivity activity = launch().get();
        // Reaching the home page must log a page_view with path /lt/home and is_in_app=false.
        waitForPage(activity, R.string.home_page_url);
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("event page_view")
                && l.contains("page_path=/lt/home") && l.contains("is_in_app=false")));

        login(activity, "jonas@example.lt", "slaptas1");
        // the site names its event in a header of the session refresh's answer
        lt.dalrazo.loto.app.components.UserDataStore.getInstance().refreshSessionIfNeeded().blockingAwait();
        assertTrue(logs("FirebaseAnalytics").contains("event login {}"));
        // Polled rather than asserted at once, because the user id must appear in both the
        // analytics and the crash logs and may be set after the refresh returns.
        waitFor("user id", () -> logs("FirebaseAnalytics").contains("userId 101") && logs("FirebaseCrashlytics").contains("userId 101"));

        // Properties arrive as a JSON string and must reach analytics as a map that keeps their
        // order: campaign first, then position.
        js(activity, "Appmanago", "sendEventFirebase", "promo_click", "{\"campaign\":\"winter\",\"position\":\"2\"}");
        assertTrue(logs("FirebaseAnalytics").contains("event promo_click {campaign=winter, position=2}"));

        // Opening help from the page counts as an in-app page view titled HELP, and it carries
        // is_logged_in=true from the earlier login.
        js(activity, "Mobile", "writeMessage");
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(l -> l.startsWith("event page_view")
                && l.contains("page_title=HELP") && l.contains("is_in_app=true") && l.contains("is_logged_in=true")));

        // A null argument makes this call raise a NullPointerException; the test expects the call
        // to return normally and the exception to be recorded under the crash log tag.
        O_Utils.fixMinDrawerMargin(null);
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l -> l.throwable instanceof NullPointerException));
    }

    @Test
    public void barcodeTypeFollowsTheLength() {
        // Classification goes by length alone: 20 digits is a terminal ticket, 28 a scratch-off
        // primary that needs a secondary number, 4 a secondary, 32 a complete scratch-off; 3
        // digits and null are UNKNOWN.
        assertEquals(BarcodeType.TERMINAL_LOTTERY, BarcodeType.fromBarcode("12345678901234567890"));
        assertEquals(BarcodeType.SCRATCH_OFF_PRIMARY, BarcodeType.fromBarcode("1234567890123456789012345678"));
        assertTrue(BarcodeType.fromBarcode("1234567890123456789012345678").requiresSecondaryNumber());
        assertEquals(BarcodeType.SCRATCH_OFF_SECONDARY, BarcodeType.fromBarcode("1234"));
        assertEquals(BarcodeType.SCRATCH_OFF_COMPLETE, BarcodeType.fromBarcode("12345678901234567890123456789012"));
        assertEquals(BarcodeType.UNKNOWN, BarcodeType.fromBarcode("123"));
        assertEquals(BarcodeType.UNKNOWN, BarcodeType.fromBarcode(null));
    }

    @Test
    public void kotlinWrappersReachThePlatformAndMaterialViews() throws Exception {
        PlatformApiWrappers on = PlatformApiWrappers.INSTANCE;
        NotificationChannelGroup group = PlatformApiWrappersKt.createNotificationChannelGroup(on, "draws", "Draws");
        assertEquals("draws", group.getId());
        assertEquals("Draws", group.getName());

        // Material views such as SearchBar and Snackbar look for a Material theme when built, so
        // they are given a Material3-themed context.
        Context themed = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_Material3_Light);
        SearchBar searchBar = new SearchBar(themed);
        // The four offsets are left, top, right and bottom, so right is 3f.
        PlatformApiWrappersKt.setHandwritingBoundsOffsets(on, searchBar, 1f, 2f, 3f, 4f);
        assertEquals(3f, searchBar.getHandwritingBoundsOffsetRight(), 0f);
        Snackbar snackbar = Snackbar.make(new android.widget.FrameLayout(themed), "x", Snackbar.LENGTH_SHORT);
        // SnackbarBaseLayout is protected, so the wrapper is reached by reflection; unattached, there are no insets
        java.lang.reflect.Method insets = java.util.Arrays.stream(PlatformApiWrappersKt.class.getMethods())
                .filter(m -> m.getName().equals("getRootWindowInsets")).findFirst().get();
        // The wrapper is static, so the receiver is null; a view that is not attached has no
        // window insets, so the result is null.
        assertNull(insets.invoke(null, on, snackbar.getView()));
    }

    /**
     * A minimal ClusterItem: only a position, with null title, snippet and z-index, which is all
     * the distance-based algorithm uses.
     */
    private static class Point implements ClusterItem {
        private final LatLng position;

        Point(double latitude, double longitude) {
            position = new LatLng(latitude, longitude);
        }

        public LatLng getPosition() { return position; }
        public String getTitle() { return null; }
        public String getSnippet() { return null; }
        public Float getZIndex() { return null; }
    }

    @Test
    public void clusterCacheKeepsClustersPerWholeZoomUntilItemsChange() {
        ClusterCachedDecorator<Point> decorator = new ClusterCachedDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>());
        decorator.addItem(new Point(54.68, 25.27));
        decorator.addItem(new Point(54.69, 25.28));
        // The result is kept as an Object so the checks below compare identity: the same object
        // means the cache answered.
        Object atTwelve = decorator.getClusters(12.7d);
        // 12.7 and 12.2 (and 12.4f below) all give the same object, so the cache key is the whole
        // part of the zoom: 12.7 becomes 12, not 13 as rounding would give.
        assertSame(atTwelve, decorator.getClusters(12.2d));
        assertSame(atTwelve, decorator.getClusters(12.4f));
        // At zoom 16 the two points, about 0.01° apart, stay two clusters; at zoom 5 they merge
        // into one.
        assertEquals(2, decorator.getClusters(16d).size());
        assertEquals(1, decorator.getClusters(5d).size());
        decorator.addItem(new Point(54.9, 23.9));
        // Adding an item must drop the cached result, so zoom 12 gives a new object.
        assertTrue(atTwelve != decorator.getClusters(12.2d));
    }
}
