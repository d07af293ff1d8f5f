/*
 * Drives MainActivity's WebView through link taps, form posts, JavaScript bridge calls and
 * WebViewClient callbacks, checking the toolbar title, the cart badge, the drawer label, which
 * intents start, the back stack and the error page. The helpers tap, js, webPost, waitForPage and
 * webView come from the shared test support, while title and drawerLabel read the text the
 * activity shows.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page navigation, back and the error page, through MainActivity against the site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    /**
     * Reads the page title the activity put in the toolbar.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Reads the label of the drawer item at the given child index.
     */
    private static String drawerLabel(MainActivity activity, int index) {
        return ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.app_nav_drawer_layout)).getChildAt(index)
                .findViewById(R.id.drawer_item_text)).getText().toString();
    }

    /**
     * Checks that a tapped link shows the page with its title and that posting a ticket form lands
     * on the cart with a count of one.
     */
    @Test
    public void tappedLinkShowsPageWithTitleAndCartCount() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);

        tap(activity, R.string.buy_ticket_url_viking);
        waitForPage(activity, R.string.buy_ticket_url_viking);
        assertEquals("Vikinglotto", title(activity));
        // The page arrives through loadDataWithBaseURL, so its HTML is checked in the shadow's
        // last loaded data.
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains("<h1>Vikinglotto</h1>"));

        webPost(activity, R.string.buy_ticket_url_viking, "");
        waitForPage(activity, R.string.cart_url);
        assertEquals("Krepšelis", title(activity));
        assertEquals("1", ((TextView) activity.findViewById(R.id.toolbar_cart_item_count)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_cart_item_count_container).getVisibility());
        // The drawer's fifth item carries the same cart count.
        assertEquals("Cart (1)", drawerLabel(activity, 4));
    }

    /**
     * Checks which bridge calls and URLs leave the app through intents, which stay in the WebView,
     * and that bridges work only while an app page is shown.
     */
    @Test
    public void bridgesAndOtherSitesOpenOutsideOrStayInWebView() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);

        // The call bridge starts a dial intent with a tel: URI of the given number.
        js(activity, "Mobile", "call", "+37052000000");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+37052000000", dial.getDataString());

        // The FAQ bridge opens its URL outside the app.
        js(activity, "Mobile", "faq", "http://localhost:8080/lt/faq");
        assertEquals("http://localhost:8080/lt/faq", shadowOf(activity).getNextStartedActivity().getDataString());

        // openExternalUrl wraps the view intent in a chooser, so the URL is read from the
        // chooser's inner intent.
        js(activity, "MobileIntents", "openExternalUrl", "https://example.org/rules");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.org/rules", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A link to the app's openExternalUrl path is taken over and its url parameter is opened
        // outside.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://dalrazo.app/openExternalUrl?url=https://example.org/terms"));
        assertEquals("https://example.org/terms", shadowOf(activity).getNextStartedActivity().getDataString());

        // Another site is not taken over and loads in the WebView.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/other-site"));
        // the other site, shown in the WebView, can't use the app's bridges; the app's next page can
        shadow.getWebViewClient().onPageStarted(webView, "https://example.org/other-site", null);
        js(activity, "Mobile", "call", "+37052000000");
        js(activity, "MobileIntents", "openExternalUrl", "https://example.org/rules");
        // Neither bridge call has started anything while the other site is shown.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Starting an app page makes the bridges work again.
        shadow.getWebViewClient().onPageStarted(webView, DalrazoUrl.getUrl(R.string.home_page_url), null);
        js(activity, "Mobile", "call", "+37052000000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // The social login URL is left to load in the WebView.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, DalrazoUrl.getUrl(R.string.social_login_url) + "/google"));

        // The game URL is taken over, loaded by the app itself and pushed on its back stack.
        String game = DalrazoUrl.getUrl(R.string.betgames_play_game_url);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, game));
        assertEquals(game, shadow.getLastLoadedUrl());
        assertEquals(game, activity.getBackstack().peek().getUrl());

        // a link that no app on the device opens leaves the app on its page
        shadowOf(app).checkActivities(true);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://dalrazo.app/openExternalUrl?url=intent://scan/#Intent;scheme=zxing;end"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks that back skips the other tabs of one lottery and the form behind a post result, then
     * finishes the activity from the home page.
     */
    @Test
    public void backSkipsTabsOfOneLotteryAndTheFormOfAPostResult() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        tap(activity, R.string.lotteries_url);
        waitForPage(activity, R.string.lotteries_url);
        tap(activity, R.string.buy_ticket_url_viking);
        waitForPage(activity, R.string.buy_ticket_url_viking);
        tap(activity, R.string.buy_ticket_url_viking_system);
        waitForPage(activity, R.string.buy_ticket_url_viking_system);

        // From the system tab, back skips the lottery's own tab and lands on the lotteries list.
        activity.onBackPressed();
        assertEquals(DalrazoUrl.getUrl(R.string.lotteries_url), webView(activity).getUrl());
        assertEquals("Loterijos", title(activity));

        tap(activity, R.string.buy_ticket_url_jega);
        waitForPage(activity, R.string.buy_ticket_url_jega);
        webPost(activity, R.string.buy_ticket_url_jega, "");
        waitForPage(activity, R.string.cart_url);
        // From the cart reached by posting the form, back skips the form page as well.
        activity.onBackPressed();
        assertEquals(DalrazoUrl.getUrl(R.string.lotteries_url), webView(activity).getUrl());

        activity.onBackPressed();
        assertEquals(DalrazoUrl.getUrl(R.string.home_page_url), webView(activity).getUrl());
        assertFalse(activity.isFinishing());
        // Back on the home page, with nothing left behind it, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Checks the error page, its retry, the offline message, the reload when the network returns
     * and the close bridge.
     */
    @Test
    public void failedLoadShowsErrorPageWhoseRetryReloads() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        WebView webView = webView(activity);
        String missing = DalrazoUrl.getUrl(R.string.home_page_url) + "/missing";

        // Taking over a URL the site does not serve ends on the bundled error page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, missing);
        waitFor("error page", () -> "file:///android_asset/error.html".equals(shadowOf(webView).getLastLoadedUrl()));

        // the engine has shown the error page; retry asks the site for the page again
        webView.loadUrl("about:blank");
        js(activity, "Mobile", "retryLoadPage");
        waitFor("error page again", () -> "file:///android_asset/error.html".equals(shadowOf(webView).getLastLoadedUrl()));

        // offline, a failed load tells so instead; when the network is back the page is loaded again
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current Wi-Fi info is kept so the network can be restored later.
        NetworkInfo wifi = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        // The blank page again marks the start, and the lotteries page is still shown while
        // offline.
        webView.loadUrl("about:blank");
        tap(activity, R.string.lotteries_url);
        waitForPage(activity, R.string.lotteries_url);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, missing);
        waitFor("no-network message", () -> activity.getString(R.string.no_network_message).equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the failed load shows a toast and the error page is not loaded.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        connectivity.setActiveNetworkInfo(wifi);
        // Restoring the network and broadcasting the state change makes the app load the failing
        // page again, which ends on the error page.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        waitFor("reload after network is back", () -> "file:///android_asset/error.html".equals(shadowOf(webView).getLastLoadedUrl()));

        // The close bridge finishes the activity.
        js(activity, "Mobile", "closeApp");
        assertTrue(activity.isFinishing());
    }
}
