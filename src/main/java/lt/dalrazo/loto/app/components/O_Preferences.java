/*
 * Reads and writes single app settings in the USER_PREFS SharedPreferences file, such as the
 * check-ticket intro flag, a timestamp for app data and a per-installation GUID. The deprecated
 * keys cover the login, PIN, user id and encryption flags that older code still reads. Every
 * accessor goes through getPrefs, which opens the file once through the application context and
 * caches it. Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package lt.dalrazo.loto.app.components;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import lt.dalrazo.loto.app.OlifejaAplication;

public class O_Preferences{

    private static final String LOG_TAG = O_Preferences.class.getName();
    /**
     * Cached on first use by getPrefs. Null until then.
     */
    private static SharedPreferences appSharedPrefs;

    private static final String USER_PREFS = "USER_PREFS";
    private static final String INSTALLATION_GUID = "install_guid";
    private static final String APP_DATA_TIMESTAMP = "app_data_timestamp";
    private static final String PIN_SKIPPED = "pin_skip";
    private static final String BARCODE_INTRO_SKIPPED = "barcode_intro_skipped";
    private static final String IS_DATA_ENCRYPTION_UPDATED = "is_data_encryption_updated";


    /**
     * Keys kept for the deprecated accessors below. Their values are still read from the same
     * file.
     */
    @Deprecated
    private static final String USER_IS_LOGGED_IN = "user_is_logged_in";
    @Deprecated
    private static final String USER_PIN_DATA_KEY = "user_pin";
    @Deprecated
    private static final String USER_ID_DATA_KEY = "user_id";

    public static void setSkipCheckTicketIntroHelp(boolean value){
        SharedPreferences prefs = getPrefs();
        prefs.edit().
                putBoolean(BARCODE_INTRO_SKIPPED, value).
                apply();
    }

    /**
     * Returns false until a value has been stored.
     */
    public static Boolean shouldSkipCheckTicketIntroHelp() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(BARCODE_INTRO_SKIPPED, false);
    }

    public static void setAppDataTimestamp(Long timestampAppData) {
        SharedPreferences prefs = getPrefs();
        prefs.edit().
                putLong(APP_DATA_TIMESTAMP, timestampAppData).
                apply();
    }

    /**
     * Returns 0 when no timestamp has been stored yet.
     */
    public static Long getAppDataTimestamp() {
        SharedPreferences prefs = getPrefs();
        return prefs.getLong(APP_DATA_TIMESTAMP, 0);
    }

    /**
     * The first call creates a random UUID, stores it and returns it. Later calls return the
     * stored value, so the id stays the same for as long as the preferences file exists.
     */
    public static String getInstallationGuidString(){
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(INSTALLATION_GUID)){
            String uniqueID = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALLATION_GUID, uniqueID).apply();
            return uniqueID;
        }

        return prefs.getString(INSTALLATION_GUID, null);
    }

    @Deprecated
    public static void setIsDataEncryptionUpdated(boolean dataEncryptionUpdated) {
        SharedPreferences prefs = getPrefs();
        prefs.edit().
                putBoolean(IS_DATA_ENCRYPTION_UPDATED, dataEncryptionUpdated).
                apply();
    }

    @Deprecated
    public static Boolean getIsDataEncryptionUpdated(){
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(IS_DATA_ENCRYPTION_UPDATED, false) ;
    }

    @Deprecated
    public static void setIsUserLoggedIn(boolean isLoggedIn){
        SharedPreferences prefs = getPrefs();
        prefs.edit().
                putBoolean(USER_IS_LOGGED_IN, isLoggedIn).
                apply();
    }

    @Deprecated
    public static Boolean getIsUserLoggedIn(){
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(USER_IS_LOGGED_IN, false) ;
    }

    @Deprecated
    public static String getUserPinAsString(){
        SharedPreferences prefs = getPrefs();
        return prefs.getString(USER_PIN_DATA_KEY, null);
    }

    @Deprecated
    public static Boolean getIsPinSkipped() {
        SharedPreferences prefs = getPrefs();
        return prefs.getBoolean(PIN_SKIPPED, false);
    }

    @Deprecated
    public static void setUserIdString(String userId){
        SharedPreferences prefs = getPrefs();
        prefs.edit().
                putString(USER_ID_DATA_KEY, userId).
                apply();
    }

    @Deprecated
    public static String getUserId(){
        SharedPreferences prefs = getPrefs();
        return prefs.getString(USER_ID_DATA_KEY, null);
    }

    /**
     * The application context is used, so the cached instance does not hold on to any Activity.
     */
    private static SharedPreferences getPrefs(){
        if (appSharedPrefs == null) {
            appSharedPrefs = OlifejaAplication.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        }
        return appSharedPrefs;
    }

}
