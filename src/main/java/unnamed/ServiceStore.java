/*
 * Hands out one key per Service. The first get makes a random string of KEY_LENGTH, encrypts it
 * with KeystoreCipher and stores the ciphertext and its Base64 IV in private preferences. Later
 * gets decrypt the stored value, and clear deletes both entries so the next get makes a new key.
 * All access goes through one synchronized instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps the key of each encrypted database: made from random characters on first use and kept in
 * private preferences encrypted by KeystoreCipher. clear forgets a key, so the database made next
 * gets a new one.
 */
public class ServiceStore {

    public enum Service {
        CRM, MAIL
    }

    private static final String PREFERENCES = "com.garnelin.cirrusinsight.servicestore";

    private static final String IV_SUFFIX = ".iv";

    private static final int KEY_LENGTH = 32;

    private final SharedPreferences preferences;

    private final KeystoreCipher cipher;

    private static ServiceStore instance;

    private ServiceStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        cipher = KeystoreCipher.getInstance(context);
    }

    public static synchronized ServiceStore getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to a shorter-lived
            // context.
            instance = new ServiceStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String get(Service service) {
        String value = preferences.getString(service.name(), null);
        if (value != null) {
            String iv = preferences.getString(service.name() + IV_SUFFIX, null);
            // An entry stored without an IV is decrypted with a null IV.
            return cipher.decrypt(value, iv != null ? Base64.decode(iv, Base64.DEFAULT) : null);
        }
        String key = cipher.randomString(KEY_LENGTH);
        KeystoreCipher.EncryptedData data = cipher.encrypt(key);
        if (data == null) {
            // Fails rather than return a key that was never stored and would differ on the next
            // call.
            throw new IllegalStateException("unable to store the key of " + service);
        }
        SharedPreferences.Editor editor = preferences.edit().putString(service.name(), data.getValue());
        if (data.getIv() != null) {
            editor.putString(service.name() + IV_SUFFIX, Base64.encodeToString(data.getIv(), Base64.DEFAULT));
        }
        // commit writes synchronously, so the key is stored before it is returned.
        editor.commit();
        return key;
    }

    public synchronized void clear(Service service) {
        preferences.edit().remove(service.name()).remove(service.name() + IV_SUFFIX).commit();
    }
}
