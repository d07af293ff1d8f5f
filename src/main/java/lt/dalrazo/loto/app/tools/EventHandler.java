/*
 * Sends events to Firebase Analytics. Every trackEvent overload reduces to the String-and-Bundle
 * form, filling in an empty Bundle or the enum's event name. trackPageEvent builds page_view
 * parameters either for a native screen, with fixed in_app location and path, or for a web URL
 * split into path, host and query. Web URLs are first filtered by DalrazoUrl.isDalrazoUrl. Both
 * page forms read the login state from UserDataStore at call time.
 */
package lt.dalrazo.loto.app.tools;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.net.URL;

import lt.dalrazo.loto.app.components.UserDataStore;

public class EventHandler {

    public static void trackEvent(Context context, AppEvent event) {
        trackEvent(context, event, new Bundle());
    }

    public static void trackEvent(Context context, AppEvent event, Bundle args) {
        trackEvent(context, event.getEventName(), args);
    }

    public static void trackEvent(Context context, String event) {
        trackEvent(context, event, new Bundle());
    }

    /**
     * All overloads end here, and the analytics instance is looked up through the given context on
     * each call.
     */
    public static void trackEvent(Context context, String event, Bundle args) {
        FirebaseAnalytics.getInstance(context)
                .logEvent(event, args);
    }

    public static void trackPageEvent(Context context, AppScreen screen) {
        Bundle bundle = new Bundle();
        // Uses the enum constant's name, e.g. HOME, rather than its snake_case event name.
        bundle.putString("page_title", screen.name());
        bundle.putString("page_location", "in_app");
        bundle.putString("page_path", "in_app");
        bundle.putBoolean("is_logged_in", UserDataStore.getInstance().isLoggedIn());
        bundle.putBoolean("is_in_app", true);

        EventHandler.trackEvent(context, AppEvent.PAGE_VIEW, bundle);
    }

    public static void trackPageEvent(Context context, String screenUrl, String pageTitle) {
        if (!DalrazoUrl.isDalrazoUrl(screenUrl)) {
            // we don't need to track page views if they are not from
            // one of our own URLs
            return;
        }

        try {
            URL u = new URL(screenUrl);

            Bundle bundle = new Bundle();
            bundle.putString("page_title", pageTitle);
            bundle.putString("page_location", screenUrl);
            bundle.putString("page_path", u.getPath());
            bundle.putString("hostname", u.getHost());
            // getQuery returns null when the URL has no query, so query_string is then stored as
            // null.
            bundle.putString("query_string", u.getQuery());
            bundle.putBoolean("is_logged_in", UserDataStore.getInstance().isLoggedIn());
            bundle.putBoolean("is_in_app", false);

            EventHandler.trackEvent(context, AppEvent.PAGE_VIEW, bundle);
        } catch (MalformedURLException e) {
            // A URL accepted by isDalrazoUrl but rejected by URL crashes with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }


}
