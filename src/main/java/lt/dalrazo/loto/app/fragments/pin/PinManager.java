/*
 * Keeps PIN-lock state in a private SharedPreferences file: the PIN stored DES-encrypted as
 * Base64, an unlock on/off switch and a persisted entry-attempt count. One lazily created instance
 * also holds in-memory flags that suppress the next prompt. Callers ask shouldRequestPinUnlock,
 * then use checkPin, onPinEnterAttempt and isTooManyEnterAttempts while the user types.
 */
package lt.dalrazo.loto.app.fragments.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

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

import lt.dalrazo.loto.app.OlifejaAplication;
import lt.dalrazo.loto.app.components.O_Preferences;

public class PinManager {

	private static final String KEY_PIN = "pin";
	private static final String KEY_PIN_UNLOCK_ON = "pin_unlock_on";
	private static final String KEY_PIN_ATTEMPTS = "pin_unlock_attempts";

	private static PinManager instance;
	private SharedPreferences prefs;
	/**
	 * Skip flags live only in memory, so a new process starts with both false.
	 */
	private boolean skipNextPinUnlock;
	private boolean skipNextPinUnlockForBanking;

	public static PinManager getInstance() {
		if (instance == null) {
			instance = new PinManager();
		}
		return instance;
	}

	private PinManager() {
		prefs = OlifejaAplication.getContext().getSharedPreferences(KEY_PIN, Context.MODE_PRIVATE);
	}

	public void skipNextPinUnlock() {
		skipNextPinUnlock = true;
	}

	public void onPinUnlockSkipped() {
		skipNextPinUnlock = false;
		skipNextPinUnlockForBanking = false;
	}

	public void onEnterBankingFlow() {
		skipNextPinUnlockForBanking = true;
	}

	public void onExitBankingFlow() {
		skipNextPinUnlockForBanking = false;
	}

	/**
	 * After onEnterBankingFlow, for example, this stays false until onExitBankingFlow or
	 * onPinUnlockSkipped; otherwise unlocking must be on and a PIN stored.
	 */
	public boolean shouldRequestPinUnlock() {
		return !skipNextPinUnlock
				&& !skipNextPinUnlockForBanking
				&& getInstance().isPinUnlockOn()
				&& getInstance().isPinSet();
	}

	public boolean isPinUnlockOn() {
		// Defaults to true, including after clear.
		return prefs.getBoolean(KEY_PIN_UNLOCK_ON, true);
	}

	public boolean isPinSet() {
		// True for any stored string, since decrypt falls back to returning its input unchanged.
		return getPin() != null;
	}

	public void clear() {
		prefs.edit()
			  .clear()
			  .apply();
	}

	public void setPinUnlockOn(boolean unlockOn) {
		prefs.edit()
			  .putBoolean(KEY_PIN_UNLOCK_ON, unlockOn)
			  .apply();
		// Changing the switch also zeroes the attempt count.
		resetPinEnterAttempts();
	}

	public void setPin(String pin) {
		String encryptedPin = null;
		// Null writes a null string, which SharedPreferences treats as removing the key, so
		// isPinSet becomes false.
		if (pin != null) {
			Crypto crypto = new Crypto();
			encryptedPin = crypto.encrypt(pin);
		}

		prefs.edit()
			  .putString(KEY_PIN, encryptedPin)
			  .apply();
		resetPinEnterAttempts();
	}

	boolean checkPin(String pin) {
		return pin != null && pin.equals(getPin());
	}

	void onPinEnterAttempt() {
		prefs.edit()
			  .putInt(KEY_PIN_ATTEMPTS, getEnterAttempts() + 1)
			  .apply();
	}

	void resetPinEnterAttempts() {
		prefs.edit()
			  .putInt(KEY_PIN_ATTEMPTS, 0)
			  .apply();
	}

	/**
	 * After three onPinEnterAttempt calls since the last reset the count is 3, above 2, so this
	 * returns true.
	 */
	boolean isTooManyEnterAttempts() {
		return getEnterAttempts() > 2;
	}

	private int getEnterAttempts() {
		return prefs.getInt(KEY_PIN_ATTEMPTS, 0);
	}

	private String getPin() {
		String encryptedPin = prefs.getString(KEY_PIN, null);
		if (encryptedPin != null) {
			Crypto crypto = new Crypto();
			return crypto.decrypt(encryptedPin);
		}
		return null;
	}

	private static class Crypto {

		/**
		 * If any step throws, such as a key under the 8 bytes DESKeySpec needs, the plain pin is
		 * returned and stored as is.
		 */
		String encrypt(String pin) {
			try {
				String key = getKey();
				DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey secretKey = keyFactory.generateSecret(keySpec);

				byte[] decryptedBytes = pin.getBytes("UTF8");

				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] encryptedBytes = cipher.doFinal(decryptedBytes);
				return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

			} catch (NoSuchPaddingException
					| NoSuchAlgorithmException
					| BadPaddingException
					| IllegalBlockSizeException
					| InvalidKeySpecException
					| UnsupportedEncodingException
					| InvalidKeyException e) {
				return pin;
			}
		}

		/**
		 * On failure the input is returned unchanged, so a PIN that encrypt stored in plain form
		 * still reads back.
		 */
		String decrypt(String encryptedPin) {
			try {
				byte[] encryptedBytes = Base64.decode(encryptedPin, Base64.DEFAULT);

				String key = getKey();
				DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey secretKey = keyFactory.generateSecret(keySpec);

				Cipher cipher = Cipher.getInstance("DES");
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

				return new String(decryptedBytes, "UTF8");

			} catch (NoSuchPaddingException
					| NoSuchAlgorithmException
					| BadPaddingException
					| IllegalBlockSizeException
					| InvalidKeySpecException
					| UnsupportedEncodingException
					| InvalidKeyException e) {
				return encryptedPin;
			}
		}

		/**
		 * A PIN encrypted under one installation GUID fails to decrypt under another and then
		 * reads back as its Base64 text.
		 */
		private String getKey() {
			return O_Preferences.getInstallationGuidString();
		}
	}
}
