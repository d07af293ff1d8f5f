/*
 * Holds module-name constants, user property keys and a static list of active module names,
 * converts flat JSON into AmProperties, and classifies page URLs into modules. Each isXModule
 * check builds a list of URLs from DalrazoUrl.getUrl for string resources and returns true on the
 * first one whose path matches urlToTest by isSameUrl. moduleStarted and moduleEnded add and
 * remove names from the shared list, and any caller sees the same list.
 */
package lt.dalrazo.loto.app.tools;

import android.content.Context;

import com.appmanago.lib.AmProperties;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lt.dalrazo.loto.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AmHelper {
    /**
     * Each module constant is a distinct string, and moduleStarted and moduleEnded compare names
     * with equals, so these values are what tell modules apart in activeModules.
     */
    public static final String LOGIN_MODULE = "LOGIN_MODULE";
    public static final String ADD_FUNDS_MODULE = "ADD_FUNDS";
    public static final String BUY_TICKET_MODULE = "BUY_TICKET";
    public static final String CHECK_TICKED_MODULE = "CHECK_TICKED_MODULE";

    public static final String LOGIN_FUNCTION = "LOGIN_FUNCTION";
    public static final String REGISTER_FUNCTION = "REGISTER_FUNCTION";

    /**
     * Keys under which sendUserDataToManago stores the user's first name, last name and email.
     */
    public static final String AM_USER_FIRST_NAME = "user_first_name";
    public static final String AM_USER_LAST_NAME = "user_last_name";
    public static final String AM_USER_EMAIL = "user_email";


    /**
     * Static, so it is shared by every caller for the life of the process; it holds each name at
     * most once as long as only moduleStarted adds to it.
     */
    private static List<String> activeModules = new ArrayList<>();

    /**
     * Fills a new AmProperties with the given names and email under the AM_USER_* keys.
     */
    public static void sendUserDataToManago(String userEmail, String userFirstName, String userLastName) {
        AmProperties amProperties = new AmProperties();
        amProperties.addProperty(AM_USER_FIRST_NAME, userFirstName);
        amProperties.addProperty(AM_USER_LAST_NAME, userLastName);
        amProperties.addProperty(AM_USER_EMAIL, userEmail);
    }

    public static void functionUsed(String functionKey, AmProperties amProperties) {
    }

    /**
     * Adds the name only when absent, so starting the same module twice leaves one entry; contains
     * uses equals, so a null name is also stored at most once.
     */
    public static void moduleStarted(String moduleName) {
        if (!activeModules.contains(moduleName)) {
            activeModules.add(moduleName);
        }
    }

    public static void pauseModuleUse() {
        for (String moduleName: activeModules) {
        }
    }

    public static void resumeModuleUse() {
        for (String moduleName: activeModules) {
        }
    }

    /**
     * Turns a flat JSON object into AmProperties, with every top-level key becoming a property
     * whose value is getString of that key. Non-string values come back as text, e.g. {"a":1}
     * yields property a = "1". Text that is not a JSON object throws JSONException to the caller.
     */
    public static AmProperties parseJson(String jsonString) throws JSONException {
        JSONObject jObject = new JSONObject(jsonString);
        Iterator<String> keys = jObject.keys();
        AmProperties properties = new AmProperties();

        while( keys.hasNext() ){
            String key = keys.next();
            properties.addProperty(key, jObject.getString(key));

        }

        return properties;
    }

    public static void endAllModules() {
        // Names are gathered into toRemove and removed after the loop rather than inside it,
        // because removing from an ArrayList during a for-each over it throws
        // ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String moduleName: activeModules) {
        }

        activeModules.removeAll(toRemove);
    }

    public static void customEvent(String functionName, AmProperties amProperties) {
    }

    /**
     * remove(Object) drops the first equal entry, which removes the module entirely because
     * moduleStarted never stores duplicates; unknown names are ignored.
     */
    public static void moduleEnded(String moduleName) {
        if (activeModules.contains(moduleName)) {
            activeModules.remove(moduleName);
        }
    }

    /**
     * Returns true when the path of urlToTest equals the path of any of the four login,
     * registration and social-login callback URLs. Scheme, host and query are ignored, so the same
     * path on another host still matches.
     */
    public static boolean isLoginModule(String urlToTest) {
        List<String> loginUrls = new ArrayList<>();
        loginUrls.add(DalrazoUrl.getUrl(R.string.login_url));
        loginUrls.add(DalrazoUrl.getUrl(R.string.registration_page_url));
        loginUrls.add(DalrazoUrl.getUrl(R.string.google_login_callback_url));
        loginUrls.add(DalrazoUrl.getUrl(R.string.facebook_login_callback_url));

        for (String url: loginUrls) {
            if (isSameUrl(urlToTest, url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same path-only comparison, here against the check-ticket and ticket-scan URLs.
     */
    public static boolean isCheckTicketModule(Context context, String urlToTest) {
        List<String> checkTicketUrls = new ArrayList<>();
        checkTicketUrls.add(DalrazoUrl.getUrl(R.string.check_ticket_url));
        checkTicketUrls.add(DalrazoUrl.getUrl(R.string.check_ticket_scan_url));
        checkTicketUrls.add(DalrazoUrl.getUrl(R.string.check_ticket_url));
        checkTicketUrls.add(DalrazoUrl.getUrl(R.string.check_ticket_url));

        for (String url: checkTicketUrls) {
            if (isSameUrl(urlToTest, url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same path-only comparison against the wallet and wallet-transactions URLs.
     */
    public static boolean isAddFundsModule(Context context, String urlToTest) {
        List<String> addFundsUrls = new ArrayList<>();
        addFundsUrls.add(DalrazoUrl.getUrl(R.string.wallet_url));
        addFundsUrls.add(DalrazoUrl.getUrl(R.string.wallet_transactions_url));

        for (String url: addFundsUrls) {
            if (isSameUrl(urlToTest, url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same path-only comparison against the lotteries list and every per-game buy, system,
     * subscribe, gift and syndicate URL listed below.
     */
    public static boolean isBuyTicketModule(Context context, String urlToTest) {
        List<String> buyTicketUrls = new ArrayList<>();
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.lotteries_url));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_viking));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_viking_system));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_viking_subscribe));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_viking_gift));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_viking_syndicate));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jega));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jega_subscribe));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_teleloto));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_teleloto_system));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_teleloto_subscribe));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_teleloto_gift));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jackpot));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jackpot_system));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jackpot_subscribe));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_jackpot_gift));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_kenoloto));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_kenoloto_subscribe));
        buyTicketUrls.add(DalrazoUrl.getUrl(R.string.buy_ticket_url_superloto));
        for (String url: buyTicketUrls) {
            if (isSameUrl(urlToTest, url)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSameUrl(String urlToCheck, String urlToCheckWith) {
        try {
            URI uriToCheck = new URI(urlToCheck);
            URI uriToCheckWith = new URI(urlToCheckWith);

            if (uriToCheckWith.getPath().equals(uriToCheck.getPath())) {
                return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
