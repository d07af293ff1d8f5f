/*
 * Holds the logged-in user and the login token. Both are kept in memory and saved as JSON and a
 * string in the user_data_store preferences, then restored when the store is created. Login,
 * logout and data changes update the store first, then post the same event to each registered
 * UserStateChangeListener on the main thread. refreshSessionIfNeeded limits session refresh
 * requests to one per interval per process.
 */
package lt.dalrazo.loto.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import io.reactivex.Completable;

import java.util.HashSet;
import java.util.Set;

import lt.dalrazo.loto.app.OlifejaAplication;
import lt.dalrazo.loto.app.entitys.User;
import lt.dalrazo.loto.app.entitys.UserData;
import lt.dalrazo.loto.app.http.RefreshSessionRequest;

public class UserDataStore implements UserStateChangeListener {

    private static UserDataStore instance;

    public static UserDataStore getInstance() {
        if (instance == null) {
            instance = new UserDataStore();
        }
        return instance;
    }

    private static final String KEY_USER_DATA = "user_data";
    private static final String KEY_LOGIN_TOKEN = "login_token";
    /**
     * 1000 × 60 × 30 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long SESSION_REFRESH_INTERVAL = 1000L * 60 * 30;

    private final SharedPreferences prefs = OlifejaAplication.getContext().getSharedPreferences("user_data_store", Context.MODE_PRIVATE);
    private final Gson gson = new Gson();
    private final Set<UserStateChangeListener> listeners = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private User userData;
    private String loginToken;
    /**
     * Kept only in memory and starts at 0. The first check after launch therefore refreshes
     * whenever a user is logged in.
     */
    private long lastSessionRefresh;

    /**
     * Nothing stored yet gives a null string, which Gson turns into a null user.
     */
    private UserDataStore() {
        userData = gson.fromJson(prefs.getString(KEY_USER_DATA, null), User.class);
        loginToken = prefs.getString(KEY_LOGIN_TOKEN, null);
    }

    /**
     * Both a user id and a token are needed. Either one alone counts as logged out.
     */
    public boolean isLoggedIn() {
        return getUserId() != null && getLoginToken() != null;
    }

    public String getUserId() {
        if (getUserData() != null) {
            return getUserData().getUserId();
        }
        return null;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        prefs.edit().putString(KEY_LOGIN_TOKEN, loginToken).apply();
    }

    public User getUserData() {
        return userData;
    }

    public void setUserData(User newUserData) {
        this.userData = newUserData;
        prefs.edit().putString(KEY_USER_DATA, gson.toJson(newUserData)).apply();
    }

    /**
     * Copies the id, salutation, names and email of the old UserData type into a User. Null input
     * stores a null user.
     */
    @Deprecated
    public void setLegacyUserData(UserData userData) {
        User user = null;
        if (userData != null) {
            user = new User();
            user.setUserId(userData.getUserId());
            user.setUserNameSalutation(userData.getUserNameSalutation());
            user.setUserFirstName(userData.getUserFirstName());
            user.setUserLastName(userData.getUserLastName());
            user.setEmail(userData.getEmail());
        }
        this.userData = user;
        prefs.edit().putString(KEY_USER_DATA, gson.toJson(user)).apply();
    }

    /**
     * Clears the user and the token here, and onLogout clears them again and then notifies the
     * listeners.
     */
    public void clear() {
        setUserData(null);
        setLoginToken(null);
        onLogout();
    }

    /**
     * The timestamp is set before the request is made, so a failed refresh is not tried again
     * until another 30 minutes have passed. When logged out, or within the interval, it returns an
     * already completed Completable.
     */
    public Completable refreshSessionIfNeeded() {
        long timeSinceLastRefresh = System.currentTimeMillis() - lastSessionRefresh;
        if (isLoggedIn() && timeSinceLastRefresh > SESSION_REFRESH_INTERVAL) {
            lastSessionRefresh = System.currentTimeMillis();
            return RefreshSessionRequest.create(getLoginToken());
        }
        return Completable.complete();
    }

    /**
     * The user is stored before the posts, so posted listener calls see the updated store. The
     * user must not be null, because its id is passed to Firebase Analytics and Crashlytics.
     */
    @Override
    public void onLogin(User user) {
        setUserData(user);
        for (UserStateChangeListener listener : listeners) {
            handler.post(() -> listener.onLogin(user));
        }
        FirebaseAnalytics.getInstance(OlifejaAplication.getContext()).setUserId(user.getUserId());
        FirebaseCrashlytics.getInstance().setUserId(user.getUserId());
    }

    @Override
    public void onUserDataChanged(User user) {
        setUserData(user);
        for (UserStateChangeListener listener : listeners) {
            handler.post(() -> listener.onUserDataChanged(user));
        }
    }

    /**
     * Called from clear as well as directly. Each listener's onLogout is posted to the main
     * looper.
     */
    @Override
    public void onLogout() {
        setUserData(null);
        setLoginToken(null);
        for (UserStateChangeListener listener : listeners) {
            handler.post(listener::onLogout);
        }
    }

    public void addListener(UserStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserStateChangeListener listener) {
        listeners.remove(listener);
    }
}
