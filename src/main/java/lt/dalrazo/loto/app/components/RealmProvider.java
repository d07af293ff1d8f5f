/*
 * Opens the app's encrypted Realm database. getRealmConfiguration builds an encryption key from
 * the device id once and caches the configuration. getInstance makes that configuration the
 * default and returns the default Realm. If the file cannot be opened, getInstance deletes it and
 * starts an empty database.
 */
package lt.dalrazo.loto.app.components;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmFileException;

import java.util.UUID;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.tools.O_Utils;

public class RealmProvider {

    private static RealmConfiguration config;

    private RealmProvider() {
        //empty constructor
    }

    /**
     * On RealmFileException the existing database file is deleted and opened again. Every stored
     * record is lost in that case.
     */
    public static Realm getInstance(Context context) {
        Realm.setDefaultConfiguration(getRealmConfiguration(context));

        Realm realmInstance;
        try {
            realmInstance = Realm.getDefaultInstance();
        }catch (RealmFileException e){
            RealmConfiguration defaultConfiguration = Realm.getDefaultConfiguration();
            if (defaultConfiguration != null) Realm.deleteRealm(defaultConfiguration);
            realmInstance = Realm.getDefaultInstance();
        }
        return realmInstance;

    }

    /**
     * Built once and cached in a static field, so the key is derived only on the first call.
     */
    private static RealmConfiguration getRealmConfiguration(Context context) {
        if (config == null) {

            String encryptionKey = null;

            // The device id string is hashed into a name-based UUID, which is 36 characters long
            // as text.
            String deviceUUID = UUID.nameUUIDFromBytes(O_Utils.getDeviceUUID(context.getApplicationContext()).getBytes()).toString();

            if (deviceUUID == null) {
                encryptionKey = context.getString(R.string.key).replaceAll("\\s", ""); // strip white space and new line chars
            } else {
                // Doubling twice turns 36 characters into 72 and then 144, so there are enough
                // characters for the first 64 taken below. Realm requires a 64-byte key.
                deviceUUID = deviceUUID + deviceUUID;
                encryptionKey = deviceUUID + deviceUUID;
            }

            //64 bytes for key
            byte[] encodedKey = new String(encryptionKey.getBytes(), 0, 64).getBytes();

            config = new RealmConfiguration.Builder()
                    .encryptionKey(encodedKey)
                    .build();
        }
        return config;
    }

}
