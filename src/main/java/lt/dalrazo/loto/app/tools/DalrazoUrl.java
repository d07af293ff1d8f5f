/*
 * Classifies URLs loaded by the app by comparing them with prefixes built from string resources.
 * Most checks join the app host resource and a path resource through getUrl, then test the URL
 * with startsWith through matches, so longer URLs under the same path also count. Resource strings
 * are looked up on every call through the application context, while the static lists hold only
 * fixed paths or resource IDs. Per-lottery tab groups let areTabsInSameLottery tell whether two
 * purchase pages belong to the same game.
 */
package lt.dalrazo.loto.app.tools;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lt.dalrazo.loto.app.OlifejaAplication;
import lt.dalrazo.loto.app.R;

public class DalrazoUrl {

    /**
     * These prefixes are compared with the parsed URL path only, so host and query are ignored and
     * "/lt/betgames/x" also matches.
     */
    private static final List<String> urlsToWaitForWholePageToLoad = new ArrayList<>();
    static {
        urlsToWaitForWholePageToLoad.add("/lt/superloto-5-36");
        urlsToWaitForWholePageToLoad.add("/lt/superloto-7-42");
        urlsToWaitForWholePageToLoad.add("/lt/interjackpot");
        urlsToWaitForWholePageToLoad.add("/lt/jokerjackpot");
        urlsToWaitForWholePageToLoad.add("/lt/sport-lottery");
        urlsToWaitForWholePageToLoad.add("/lt/betgames");
    }

    /**
     * Resource IDs of one lottery's purchase-page paths; a URL matching any entry counts as a tab
     * of that lottery in areTabsInSameLottery, and the other groups below work the same way.
     */
    private static final List<Integer> vikingLottoTabs;

    static {
        vikingLottoTabs = new ArrayList<>();

        vikingLottoTabs.add(R.string.buy_ticket_url_viking);
        vikingLottoTabs.add(R.string.buy_ticket_url_viking_system);
        vikingLottoTabs.add(R.string.buy_ticket_url_viking_syndicate);
        vikingLottoTabs.add(R.string.buy_ticket_url_viking_subscribe);
        vikingLottoTabs.add(R.string.buy_ticket_url_viking_gift);
    }

    private static final List<Integer> telelotoTabs;

    static {
        telelotoTabs = new ArrayList<>();

        telelotoTabs.add(R.string.buy_ticket_url_teleloto);
        telelotoTabs.add(R.string.buy_ticket_url_teleloto_system);
        telelotoTabs.add(R.string.buy_ticket_url_teleloto_subscribe);
        telelotoTabs.add(R.string.buy_ticket_url_teleloto_gift);
    }

    private static final List<Integer> eurojackpotTabs;

    static {
        eurojackpotTabs = new ArrayList<>();

        eurojackpotTabs.add(R.string.buy_ticket_url_jackpot);
        eurojackpotTabs.add(R.string.buy_ticket_url_jackpot_system);
        eurojackpotTabs.add(R.string.buy_ticket_url_jackpot_subscribe);
        eurojackpotTabs.add(R.string.buy_ticket_url_jackpot_gift);
    }

    private static final List<Integer> kenolotoTabs;

    static {
        kenolotoTabs = new ArrayList<>();

        kenolotoTabs.add(R.string.buy_ticket_url_kenoloto);
        kenolotoTabs.add(R.string.buy_ticket_url_kenoloto_subscribe);
    }

    private static final List<Integer> jegaTabs;

    static {
        jegaTabs = new ArrayList<>();

        jegaTabs.add(R.string.buy_ticket_url_jega);
        jegaTabs.add(R.string.buy_ticket_url_jega_subscribe);
    }

    public static boolean shouldWaitForWholePageToLoad(String url) {

        try {
            // A relative string or unknown protocol throws MalformedURLException, which makes the
            // answer false.
            URL uri = new URL(url);

            for (String urlToWait : urlsToWaitForWholePageToLoad) {
                if (uri.getPath().startsWith(urlToWait)) {
                    return true;
                }
            }

        } catch (MalformedURLException e) {
            return false;
        }

        return false;
    }

    public static boolean isDalrazoUrl(String url) {
        // The host resource is a plain text prefix, so the URL must begin with exactly that text,
        // scheme included; null gives false.
        return url != null && url.startsWith(getAppHost());
    }

    public static boolean isDalrazoPayUrl(String url) {
        // The pay markers may appear anywhere in the URL, but only after the host check passes.
        return isDalrazoUrl(url) && (
                url.contains("/orders/pay") ||
                url.contains("/account/pay") ||
                url.contains("/creditCard/pay")
        );
    }

    public static boolean isLoginUrl(String url) {
        return matches(url, R.string.login_url);
    }

    public static boolean isRegistrationUrl(String url) {
        return matches(url, R.string.registration_page_url);
    }

    public static boolean isPlayGameUrl(String url) {
        // True when the URL starts with any of the three game-launch prefixes; isNGLGame tests the
        // third of them alone.
        return url != null && (
                url.startsWith(getUrl(R.string.betgames_play_game_url)) ||
                url.startsWith(getUrl(R.string.neogames_play_game_url)) ||
                url.startsWith(getUrl(R.string.ngl_play_game_url))
        );
    }

    public static boolean isNGLGame(String url) {
        return url != null && url.startsWith(getUrl(R.string.ngl_play_game_url));
    }

    public static boolean isGamesHost(String url) {
        // Compares against raw host resources, not host plus path, and has no null guard, so
        // callers must pass a non-null URL.
        return url.startsWith(getString(R.string.games1_host))
            || url.startsWith(getString(R.string.games2_host))
            || url.startsWith(getString(R.string.games3_host));
    }

    public static boolean isHomePage(String url) {
            return matches(url, R.string.home_page_url);
    }

    public static boolean isCheckTicketPage(String url) {
        return matches(url, R.string.check_ticket_url);
    }

    /**
     * Needs the application context to be available whenever any check runs.
     */
    private static String getString(int id) {
        return OlifejaAplication.getContext().getResources().getString(id);
    }

    public static boolean isSocialLogin(String url) {
        return matches(url, R.string.social_login_url);
    }

    public static boolean isGoogleOAuthUrl(String url) {
        return url != null && url.contains("accounts.google.com");
    }

    public static boolean isFacebookOAuthUrl(String url) {
        return url != null && url.contains("m.facebook.com/login.php");
    }

    public static boolean isFacebookLoginUrl(String url) {
        return url != null && url.contains("socialite/facebook");
    }

    public static boolean isTvLotteryExternalUrl(String url) {

        if (url == null) {
            return false;
        }

        // Uri.parse does not validate, so a malformed string yields a null host or path, which the
        // checks below turn into false.
        Uri uri = Uri.parse(url);

        // The host is matched by suffix, so subdomains of the domain resource also qualify; host
        // and path must both match.
        boolean host = uri.getHost() != null && uri.getHost().endsWith(getString(R.string.tv_lotteries_domain));
        boolean path = uri.getPath() != null && uri.getPath().startsWith(getString(R.string.tv_lotteries_path));
        return host && path;
    }

    /**
     * The first group with an entry matching url1 decides the answer, which is whether url2
     * matches any entry of that same group. If url1 matches no group the result is false. For
     * example, url1 under the buy_ticket_url_viking_system path and url2 under
     * buy_ticket_url_viking_gift give true, while url2 under buy_ticket_url_teleloto gives false.
     */
    public static boolean areTabsInSameLottery(String url1, String url2) {

        if (url1 == null || url2 == null) {
            return false;
        }

        for (Integer tab : vikingLottoTabs) {
            if (matches(url1, tab)) {
                for (Integer tab2 : vikingLottoTabs) {
                    if (matches(url2, tab2)) {
                        return true;
                    }
                }
                // Once url1 has been placed in a group, later groups are not tried even if url2
                // would match one of them.
                return false;
            }
        }
        for (Integer tab : telelotoTabs) {
            if (matches(url1, tab)) {
                for (Integer tab2 : telelotoTabs) {
                    if (matches(url2, tab2)) {
                        return true;
                    }
                }
                return false;
            }
        }
        for (Integer tab : eurojackpotTabs) {
            if (matches(url1, tab)) {
                for (Integer tab2 : eurojackpotTabs) {
                    if (matches(url2, tab2)) {
                        return true;
                    }
                }
                return false;
            }
        }
        for (Integer tab : kenolotoTabs) {
            if (matches(url1, tab)) {
                for (Integer tab2 : kenolotoTabs) {
                    if (matches(url2, tab2)) {
                        return true;
                    }
                }
                return false;
            }
        }
        for (Integer tab : jegaTabs) {
            if (matches(url1, tab)) {
                for (Integer tab2 : jegaTabs) {
                    if (matches(url2, tab2)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Base of every prefix built in this class.
     */
    public static String getAppHost() {
        return getString(R.string.url);
    }

    public static String getUrl(int stringResourceId) {

        // No separator is added, so the path resource is appended exactly as stored.
        return getAppHost() + getString(stringResourceId);
    }

    public static boolean matches(String url, int urlStringResourceId) {
        // Null-safe prefix test used by most checks; a URL with extra path segments or a query
        // after the prefix still matches.
        return url != null && url.startsWith(getUrl(urlStringResourceId));
    }
}
