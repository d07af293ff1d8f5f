/*
 * Encrypts and decrypts a PIN with DES, using a key built from the device UUID from O_Utils
 * followed by a salt. encodeToString encrypts the PIN text as given and returns Base64, while
 * decodeFromString expects the decrypted bytes to be UTF-8 JSON with four keypad fields and
 * rebuilds the PIN from them. getSalt derives the salt from the stored login token, so decoding
 * needs the same token and device UUID as encoding.
 */
package lt.dalrazo.loto.app.tools;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import lt.dalrazo.loto.app.components.UserDataStore;

@Deprecated
public class PinConverter {

    public static String encodeToString(Context context, String pin, String salt) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        // DESKeySpec takes the first 8 bytes of this array as the key and throws
        // InvalidKeyException when fewer are given.
        DESKeySpec keySpec = new DESKeySpec((O_Utils.getDeviceUUID(context)+salt).getBytes("UTF8"));

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(keySpec);
        byte[] plainTextBytes = pin.getBytes("UTF8");
        // decodeFromString must use the same transformation string so that the provider's default
        // mode and padding match on both sides.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(plainTextBytes), Base64.DEFAULT);
    }

    public static String decodeFromString(Context context, String encryptedStringBase64, String salt) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
            UnsupportedEncodingException, InvalidKeyException {
        // The Base64 flags match those in encodeToString; a wrong key usually surfaces as
        // BadPaddingException from doFinal.
        byte[] encryptionBytes = Base64.decode(encryptedStringBase64, Base64.DEFAULT);
        DESKeySpec keySpec = new DESKeySpec((O_Utils.getDeviceUUID(context)+salt).getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plainTextBytes = cipher.doFinal(encryptionBytes);
        String jsonData = new String(plainTextBytes, "UTF8");

        // Gson fills LegacyPin by field name; any missing field stays null, and getPin then
        // returns null.
        return new Gson().fromJson(jsonData, LegacyPin.class).getPin();
    }

    public static String getSalt() {
        String token = UserDataStore.getInstance().getLoginToken();
        if (token != null) {
            // Uses the first third of the token, rounded down: a 30-character token gives its
            // first 10 characters.
            return token.substring(0, token.length()/3);
        }
        // Without a login token, a fixed fallback string is used.
        return "salt";
    }

    private static class LegacyPin {
        private String key1;
        private String key2;
        private String key3;
        private String key4;

        String getPin() {
            if (key1 == null || key2 == null || key3 == null || key4 == null) {
                return null;
            }

            // The prefix is removed wherever it occurs in a value: fields "KEY_PAD_1",
            // "KEY_PAD_2", "KEY_PAD_3" and "KEY_PAD_4" give "1234".
            String pin = key1.replace("KEY_PAD_", "")
                    + key2.replace("KEY_PAD_", "")
                    + key3.replace("KEY_PAD_", "")
                    + key4.replace("KEY_PAD_", "");

            // Anything but exactly four characters is rejected; for example, a field "KEY_PAD_12"
            // makes five.
            if (pin.length() != 4) {
                return null;
            }

            return pin;
        }
    }

}
