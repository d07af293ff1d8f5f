/*
 * Drives MainActivity under Robolectric against the local site through AppTestSupport: each test
 * launches the app, waits for the home page, then acts as a user would through drawer clicks,
 * logins and page requests. The drawer helpers find rows by their position in the drawer layout,
 * so the tests depend on the drawer's order, with the login row at index 7 and home at 0. One test
 * acts out a process restart by clearing singletons through reflection and calling the
 * application's onCreate again, so stored login data must carry across it.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.fragments.pin.PinManager;
import lt.dalrazo.loto.app.http.Http;
import lt.dalrazo.loto.app.tools.DalrazoUrl;
import lt.dalrazo.loto.app.widgets.DalrazoMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The drawer menu, the login state and session refresh, and push consent.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerLoginTest extends AppTestSupport {

    private static ViewGroup drawerItems(MainActivity activity) {
        return activity.findViewById(R.id.app_nav_drawer_layout);
    }

    /**
     * Reads the drawer_item_text child of the row at that index; an index past the last row gives
     * a null child and so a NullPointerException.
     */
    private static String label(MainActivity activity, int index) {
        return ((TextView) drawerItems(activity).getChildAt(index).findViewById(R.id.drawer_item_text)).getText().toString();
    }

    /**
     * Clicks the toolbar's drawer action and runs the looper until the menu reports open, so
     * callers can click a row straight after.
     */
    private static void openDrawer(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_drawer);
        waitFor("drawer open", ((DalrazoMenu) activity.findViewById(R.id.drawer_menu))::isOpen);
    }

    /**
     * Returns the resource id the toolbar's drawer icon was created from, which is how the tests
     * tell the logged-in icon from the plain one.
     */
    private static int menuIcon(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        return shadowOf(toolbar.getMenu().findItem(R.id.action_drawer).getIcon()).getCreatedFromResId();
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        DalrazoMenu menu = activity.findViewById(R.id.drawer_menu);
        // Set before the loop so that the check-ticket row goes straight to its page, as the
        // waitForPage call for that row requires.
        O_Preferences.setSkipCheckTicketIntroHelp(true);

        // Pairs of drawer row index and the page that row must open; home comes last, so the
        // activity is back on home before the close-button check.
        int[][] items = {{1, R.string.my_tickets_url}, {2, R.string.check_ticket_url}, {3, R.string.lotteries_url},
                {4, R.string.cart_url}, {5, R.string.user_profile_update_url}, {6, R.string.help_url},
                {7, R.string.login_url}, {0, R.string.home_page_url}};
        for (int[] item : items) {
            openDrawer(activity);
            drawerItems(activity).getChildAt(item[0]).performClick();
            waitForPage(activity, item[1]);
            // A row click loads the page and closes the drawer; waiting for the close keeps the
            // next openDrawer from starting while the old one is still open.
            waitFor("drawer closed", () -> !menu.isOpen());
        }

        openDrawer(activity);
        activity.findViewById(R.id.drawer_close_button).performClick();
        waitFor("drawer closed by X", () -> !menu.isOpen());
    }

    @Test
    public void siteLoginShowsUserSurvivesRestartAndLogOutClearsIt() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        waitForPage(activity, R.string.home_page_url);
        assertEquals("Log in", label(activity, 7));
        assertEquals(R.drawable.menu_icon, menuIcon(activity));

        login(activity, "jonas@example.lt", "slaptas1");
        TextView user = activity.findViewById(R.id.user_data_text_view);
        waitFor("user in drawer", () -> user.getText().toString().equals("Jonas Petraitis\n25.40 €"));
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals("Log out", label(activity, 7));
        assertEquals(R.drawable.menu_icon_connected, menuIcon(activity));

        // a new process: the user is read back from storage and the session is refreshed with the token
        controller.pause().stop().destroy();
        // These are the singletons resetProcess clears, without the preferences, the Realm config
        // or PinManager, so the stored user is still there for the new launch to read.
        setStatic(UserDataStore.class, "instance", null);
        setStatic(Http.class, "instance", null);
        setStatic(PageTitleProvider.class, "instance", null);
        app.onCreate();
        activity = launch().get();
        TextView restored = activity.findViewById(R.id.user_data_text_view);
        assertEquals("Jonas Petraitis\n25.40 €", restored.getText().toString());
        assertEquals("Log out", label(activity, 7));
        // The field is private and read by reflection; a value above 0 shows that start-up
        // refreshed the session with the stored token.
        Field lastRefresh = UserDataStore.class.getDeclaredField("lastSessionRefresh");
        lastRefresh.setAccessible(true);
        assertTrue((long) lastRefresh.get(UserDataStore.getInstance()) > 0);
        waitForPage(activity, R.string.home_page_url);

        // A PIN is set before logging out so the assertions below can show that logging out clears
        // it.
        PinManager.getInstance().setPin("1234");
        String home = DalrazoUrl.getUrl(R.string.home_page_url);
        // The logged-in session cookie is kept so the wait below can tell a new session from the
        // old one.
        String sessionCookie = CookieManager.getInstance().getCookie(home);
        openDrawer(activity);
        drawerItems(activity).getChildAt(7).performClick();
        // the site's cookies are gone: home comes back in a new, anonymous session
        waitFor("home in a new session", () -> {
            String cookie = CookieManager.getInstance().getCookie(home);
            return cookie != null && !cookie.equals(sessionCookie) && home.equals(PageTitleProvider.getInstance().getUrl());
        });
        assertFalse(UserDataStore.getInstance().isLoggedIn());
        assertFalse(PinManager.getInstance().isPinSet());
        assertEquals("Log in", label(activity, 7));
        assertEquals(View.GONE, restored.getVisibility());
        assertEquals(R.drawable.menu_icon, menuIcon(activity));
    }

    @Test
    public void unknownPushConsentIsSentAndStored() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        login(activity, "ona@example.lt", "slaptas2");
        // Boolean.TRUE.equals tolerates null, so a consent that is not yet stored keeps the wait
        // going instead of throwing.
        waitFor("consent stored", () -> Boolean.TRUE.equals(UserDataStore.getInstance().getUserData().getPushConsent()));
        // Opening the profile page afterwards must leave the stored consent true.
        tap(activity, R.string.user_profile_update_url);
        waitForPage(activity, R.string.user_profile_update_url);
        assertEquals(Boolean.TRUE, UserDataStore.getInstance().getUserData().getPushConsent());
    }
}
