/*
 * Reads login state from the response headers of each network hop and keeps UserDataStore and the
 * listeners in step with it. For any host, a non-empty analytics event header is forwarded to
 * EventHandler. For the app host, a response with both a user id and a token stores the token. It
 * then either logs the user in, if no user is stored yet, or updates the stored user when compared
 * fields changed. An app-host response missing either header clears the store and reports logout.
 */
package lt.dalrazo.loto.app.http;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.components.UserStateChangeListener;
import lt.dalrazo.loto.app.entitys.User;
import lt.dalrazo.loto.app.tools.EventHandler;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserDataInterceptor implements Interceptor {
    private static final String FIREBASE_EVENT_KEY = "X-FIREBASE-SDK";
    private static final String USER_TOKEN = "X-User-Token";
    private static final String USER_ID = "X-User-Id";
    private static final String USER_FNAME_SALUTATION = "X-User-FName-Salutation";
    private static final String USER_FIRST_NAME = "X-User-FName";
    private static final String USER_LAST_NAME = "X-User-LName";
    private static final String USER_EMAIL = "X-User-Email";
    private static final String USER_WALLET = "X-User-Wallet";
    private static final String USER_VIP_POINTS = "X-User-VipPoints";
    private static final String USER_PUSH_CONSENT = "X-User-Push-Consent";

    /**
     * Taken from UserDataStore once at construction, so the store must be available before
     * Http.init runs.
     */
    private final UserDataStore userDataStore;
    private final Set<UserStateChangeListener> listeners = new HashSet<>();
    private final String appHost;
    private final Context context;

    UserDataInterceptor(String appHost, Context context) {
        this.appHost = appHost;
        this.context = context;
        this.userDataStore = UserDataStore.getInstance();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        String eventName = response.header(FIREBASE_EVENT_KEY);
        if (eventName != null && !eventName.isEmpty()) {
            EventHandler.trackEvent(context.getApplicationContext(), eventName);
        }

        if (appHost.equals(chain.request().url().host())) {
            // Both headers are required; an id without a token counts as logged out. Every
            // app-host response lacking them clears the store and fires onLogout, even when nobody
            // was logged in.
            if (response.header(USER_ID) != null && response.header(USER_TOKEN) != null) {
                // The token is saved on every such response, even when the user data is unchanged.
                userDataStore.setLoginToken(response.header(USER_TOKEN));
                User extractedUser = extractUser(response.headers());

                // The first user seen while the store is empty counts as a login. After that, only
                // a difference in the compared fields triggers onUserDataChanged.
                if (userDataStore.getUserData() == null && extractedUser != null) {
                    userDataStore.setUserData(extractedUser);
                    for (UserStateChangeListener listener : listeners) {
                        listener.onLogin(extractedUser);
                    }
                }
                else if (extractedUser != null && didUserDataChange(userDataStore.getUserData(), extractedUser)) {
                    userDataStore.setUserData(extractedUser);
                    for (UserStateChangeListener listener : listeners) {
                        listener.onUserDataChanged(extractedUser);
                    }
                }
            } else {
                userDataStore.clear();
                for (UserStateChangeListener listener : listeners) {
                    listener.onLogout();
                }
            }
        }

        return response;
    }

    /**
     * Returns null only when the id header is missing. Name fields are URL-decoded, while e-mail,
     * wallet and VIP points are stored as received.
     */
    private User extractUser(Headers headers) {
        User user = null;

        if (headers.get(USER_ID) != null) {
            user = new User();
            user.setUserId(headers.get(USER_ID));
            user.setUserNameSalutation(urlDecode(headers.get(USER_FNAME_SALUTATION)));
            user.setUserFirstName(urlDecode(headers.get(USER_FIRST_NAME)));
            user.setUserLastName(urlDecode(headers.get(USER_LAST_NAME)));
            user.setEmail(headers.get(USER_EMAIL));
            user.setUserWallet(headers.get(USER_WALLET));
            user.setVipBalance(headers.get(USER_VIP_POINTS));

            // The broadcast is sent on every extraction, before the consent is parsed, and carries
            // the raw header value, which may be null.
            String notification = headers.get(USER_PUSH_CONSENT);
            Intent intent = new Intent("broadcastIdPushConsent");
            intent.putExtra("broadcastUserIdValue", headers.get(USER_ID));
            intent.putExtra("broadcastPushConsentValue", notification);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // "1" gives true, "0" or any other non-empty text gives false, and a missing or empty
            // header gives null.
            if (notification != null && !notification.isEmpty()) {
                if (notification.equals("1")) {
                    user.setPushConsent(true);
                } else {
                    user.setPushConsent(false);
                }
            } else {
                user.setPushConsent(null);
            }
        }
        return user;
    }

    /**
     * Compares VIP balance, wallet, first name, salutation and push consent. Last name, e-mail and
     * id are not compared, so a change in only those fields is neither stored nor reported.
     */
    private boolean didUserDataChange(User current, User newValue) {
        if (current == null || newValue == null) {
            return didLoginStateChange(current, newValue);
        }

        return
            !Objects.equals(current.getVipBalance(), newValue.getVipBalance()) ||
            !Objects.equals(current.getUserWallet(), newValue.getUserWallet()) ||
            !Objects.equals(current.getUserFirstName(), newValue.getUserFirstName()) ||
            !Objects.equals(current.getUserNameSalutation(), newValue.getUserNameSalutation()) ||
            !Objects.equals(current.getPushConsent(), newValue.getPushConsent());
    }

    /**
     * True only when exactly one of the two users is null.
     */
    private boolean didLoginStateChange(User user, User newUser) {
        boolean wasLoggedIn = user != null;
        boolean isLoggedIn = newUser != null;
        return  isLoggedIn != wasLoggedIn;
    }

    /**
     * Returns null for null input. The catch cannot trigger, because UTF-8 is always supported.
     */
    private String urlDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ignored) { }
        return value;
    }

    /**
     * Listeners are called on the thread that executes the HTTP call.
     */
    void addListener(UserStateChangeListener listener) {
        listeners.add(listener);
    }

    void removeListener(UserStateChangeListener listener) {
        listeners.remove(listener);
    }

}
