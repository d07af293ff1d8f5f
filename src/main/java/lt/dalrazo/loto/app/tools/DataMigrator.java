package lt.dalrazo.loto.app.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.entitys.UserData;
import lt.dalrazo.loto.app.fragments.pin.PinManager;

/**
 * Manages day to day migrations for data schema
 */
public class DataMigrator {

    private static final String KEY_NO_REALM_MIGRATION = "no_realm_migration_was_run";

    private final Context context;

    private final SharedPreferences prefs;

    public DataMigrator(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("data_migrator", Context.MODE_PRIVATE);
    }

    /**
     * The order matters. If the encryption migration runs, it clears the user id and the logged-in
     * flag, so the legacy user migration then finds no user and only marks itself done.
     */
    public void run() {
        runEncryptionMigration();
        runNoRealmMigration();
    }

    /**
     * Runs once, guarded by the IsDataEncryptionUpdated flag. Every step is a preference write.
     */
    private void runEncryptionMigration() {
        if (!O_Preferences.getIsDataEncryptionUpdated()) {
            // clear user id
            O_Preferences.setUserIdString(null);
            // clear saved timestamp
            O_Preferences.setAppDataTimestamp(0L);
            // mark user as logged out
            O_Preferences.setIsUserLoggedIn(false);
            // show the ticket scan help again
            O_Preferences.setSkipCheckTicketIntroHelp(false);
            // mark the data as updated so we never run this again
            O_Preferences.setIsDataEncryptionUpdated(true);
        }
    }

    /**
     * Moves a logged-in legacy Realm user and their PIN into UserDataStore and PinManager.
     */
    private void runNoRealmMigration() {
        if (!prefs.getBoolean(KEY_NO_REALM_MIGRATION, false)) {
            // only migrate a logged in legacy user that is not yet in the data store
            if (O_Preferences.getIsUserLoggedIn()
                    && O_Preferences.getUserId() != null
                    && !UserDataStore.getInstance().isLoggedIn()) {

                // Looks up the legacy record by the stored user id and takes the first match.
                UserData userData = RealmProvider.getInstance(context).where(UserData.class)
                        .equalTo("userId", O_Preferences.getUserId())
                        .findFirst();

                // The user data is copied only when both the token and the id are present. PIN
                // handling below still runs either way.
                if (userData != null && userData.getUserToken() != null && userData.getUserId() != null) {
                    UserDataStore.getInstance().setLegacyUserData(userData);
                    UserDataStore.getInstance().setLoginToken(userData.getUserToken());
                }

                PinManager pinManager = PinManager.getInstance();
                if (O_Preferences.getIsPinSkipped()) {
                    pinManager.setPinUnlockOn(false);
                } else {
                    try {
                        // restore the legacy PIN
                        pinManager.setPin(
                                PinConverter.decodeFromString(context, O_Preferences.getUserPinAsString(), PinConverter.getSalt())
                        );
                        // turn PIN lock on by default
                        pinManager.setPinUnlockOn(true);
                    } catch (NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeySpecException | UnsupportedEncodingException | InvalidKeyException e) {
                        // unable to decrypt PIN to turn on PIN lock
                        pinManager.setPin(null);
                        pinManager.setPinUnlockOn(false);
                    }
                }
            }
        }
        // The done flag is written whether or not anything was migrated, so the body runs at most
        // once. apply() writes it asynchronously.
        prefs.edit().putBoolean(KEY_NO_REALM_MIGRATION, true).apply();
    }
}
