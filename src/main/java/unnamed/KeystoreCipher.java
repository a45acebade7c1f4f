/*
 * Encrypts and decrypts strings with a key kept under one fixed alias in the Android key store,
 * opened once when the shared instance is built. From API 23 the alias holds an AES-256 key used
 * in CBC mode without padding, so encrypt zero-pads input to whole blocks and decrypt strips
 * trailing zero bytes. Below API 23 the alias holds an RSA key pair whose public key wraps a
 * random 128-bit AES key that is stored Base64-encoded in private shared preferences. Both encrypt
 * and decrypt first look for a key-store secret key and otherwise unwrap the stored AES key and
 * use the "BC" provider with PKCS7 padding. Any failure is printed and turned into a null result.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Process-wide singleton reached through getInstance; it keeps the opened key store, a
 * SecureRandom for randomString and the application context used to read the wrapped key.
 */
public class KeystoreCipher {

    /**
     * Assigned in the static block near the end of the class and used only by log.
     */
    private static final String logTag;

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static KeystoreCipher instance;

    /**
     * Null when opening or key creation threw in openKeyStore; both lookups then return null, so
     * encrypt and decrypt return null.
     */
    private final KeyStore keyStore;

    private final Random random;

    private final Context context;

    /**
     * Both the key store and the stored context use the application context, which lives as long
     * as the process.
     */
    private KeystoreCipher(Context context) {
        keyStore = openKeyStore(context.getApplicationContext());
        random = new SecureRandom();
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the key under the alias in the given provider, with its kind chosen by API level;
     * exceptions from key generation are passed to the caller.
     */
    private static void createKey(Context appContext, String provider, String alias) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The AES key refuses padding, so the data given to it must already be a multiple of
            // 16 bytes, which encrypt guarantees.
            KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
            generator.init(parameterSpec);
            generator.generateKey();
        } else {
            // Below API 23 an RSA 2048 key pair is made instead; its self-signed certificate is
            // valid from now for 30 years.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 30);
            @SuppressWarnings("deprecation")
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                    .setAlias(alias)
                    .setKeySize(2048)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", provider);
            gen.initialize(spec);
            KeyPair keyPair = gen.generateKeyPair();
            SharedPreferences preferences = appContext.getSharedPreferences("com.garnelin.cirrusinsight.keytools", Context.MODE_PRIVATE);
            // Clearing the stored entry before reading it means the lookup below finds nothing, so
            // every new key pair gets a freshly wrapped AES key and a value wrapped by an older
            // pair is never kept.
            preferences.edit().remove("encryptedKey").commit();
            String key = preferences.getString("encryptedKey", null);
            if (key == null) {
                // 128 / 8 gives 16 random bytes, the raw material of an AES-128 key.
                byte[] randomBuffer = new byte[128 / 8];
                SecureRandom rnd = new SecureRandom();
                rnd.nextBytes(randomBuffer);
                try {
                    // PKCS#1 encryption under the 2048-bit public key turns the 16 bytes into a
                    // 256-byte block that only the key-store private key can unwrap.
                    Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    inputCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
                    cipherOutputStream.write(randomBuffer);
                    cipherOutputStream.close();
                    byte[] vals = outputStream.toByteArray();
                    randomBuffer = vals;
                } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | IOException e) {
                    e.printStackTrace();
                    // Nothing is stored on failure, so unwrapAesKey later finds no entry and
                    // returns null.
                    return;
                }
                String encryptedKeyB64 = Base64.encodeToString(randomBuffer, Base64.DEFAULT);
                // commit writes synchronously, so the wrapped key is on disk before openKeyStore
                // returns.
                preferences.edit().putString("encryptedKey", encryptedKeyB64).commit();
            }
        }
    }

    /**
     * Reads the Base64 value from preferences, decrypts it with the private key under the alias
     * and wraps the 16 recovered bytes as an AES key. Returns null when the preference is absent,
     * when there is no private key entry, or when decryption throws.
     */
    private static Key unwrapAesKey(KeyStore keyStore, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.garnelin.cirrusinsight.keytools", Context.MODE_PRIVATE);
        final String encryptedKeyB64 = preferences.getString("encryptedKey", null);
        if (encryptedKeyB64 != null) {
            byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);
            try {
                final KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyStore, "CirrusInsight");
                if (privateKeyEntry != null) {
                    Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
                    CipherInputStream cipherInputStream
                            = new CipherInputStream(
                            new ByteArrayInputStream(encryptedKey), output);
                    ArrayList<Byte> values = new ArrayList<>();
                    int nextByte;
                    // The stream gives one decrypted byte at a time until it returns -1; the bytes
                    // are gathered in a list and then copied into an array for the key.
                    while ((nextByte = cipherInputStream.read()) != -1) {
                        values.add((byte) nextByte);
                    }
                    cipherInputStream.close();

                    // convert ArrayList<Byte> to byte[]
                    byte[] bytes = new byte[values.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = values.get(i);
                    }
                    return new SecretKeySpec(bytes, "AES");
                }
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context matters
     * only on the first call and later arguments are ignored.
     */
    public synchronized static KeystoreCipher getInstance(Context appContext) {
        if (instance == null) {
            instance = new KeystoreCipher(appContext);
        }
        return instance;
    }

    /**
     * Returns null for a null store, for an entry of another kind, or when the lookup throws;
     * entries are read with no protection parameter.
     */
    private static KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore, final String alias) {
        if (keyStore != null) {
            try {
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    return (KeyStore.PrivateKeyEntry)entry;
                }
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * On devices where the alias holds an RSA private key entry, this returns null, which sends
     * encrypt and decrypt to the wrapped-key path.
     */
    private static SecretKey getSecretKey(KeyStore keyStore, final String alias) {
        if (keyStore != null) {
            try {
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry)entry).getSecretKey();
                }
            } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * load(null) prepares the Android key store for use; the key is created only when the alias is
     * missing, so a key made earlier survives restarts. Returns null if any step throws.
     */
    private static KeyStore openKeyStore(Context appContext) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("CirrusInsight")) {
                createKey(appContext, "AndroidKeyStore", "CirrusInsight");
            }
            return keyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void log(String s) {
        Log.d(logTag, s);
    }

    /**
     * Expects the Base64 text and the IV from an EncryptedData; returns the UTF-8 plaintext, or
     * null when no key is available or any step throws.
     */
    public String decrypt(final String data, final byte[] iv) {
        try {
            SecretKey secretKey = getSecretKey(keyStore, "CirrusInsight");
            if (secretKey != null) {
                Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_NONE);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                byte[] result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
                int len = result.length;
                // Removes the zero bytes that encrypt appended: "abc" comes back as 16 bytes, 3 of
                // text and 13 zeros, so len drops from 16 to 3. Text that itself ends in U+0000
                // loses those characters too.
                while (len > 0 && result[len - 1] == 0) {
                    len--;
                }
                return new String(result, 0, len, "UTF-8");
            } else {
                // In the wrapped-key path, PKCS7 padding is removed by the cipher itself, so no
                // zero stripping is done.
                Key aesKey = unwrapAesKey(keyStore, context);
                if (aesKey != null) {
                    // Values stored without an IV were encrypted in ECB mode.
                    Cipher cipher = Cipher.getInstance(iv != null ? "AES/CBC/PKCS7Padding" : "AES/ECB/PKCS7Padding", "BC");
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, iv != null ? new IvParameterSpec(iv) : null);
                    byte[] result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
                    return new String(result, "UTF-8");
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | NoSuchProviderException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the Base64 ciphertext together with the IV needed to decrypt it, or null when no key
     * is available or any step throws.
     */
    public EncryptedData encrypt(String data) {
        log("encrypt");
        try {
            SecretKey secretKey = getSecretKey(keyStore, "CirrusInsight");
            if (secretKey != null) {
                Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_NONE);
                // No IV is supplied, so the cipher makes a random one, read back by getIV; without
                // it the value cannot be decrypted.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] iv = cipher.getIV();
                byte[] plain = data.getBytes("UTF-8");
                // Rounds the length up to the next multiple of 16 with zero bytes: 5 becomes 16,
                // 16 stays 16, 17 becomes 32.
                plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
                byte[] encrypted = cipher.doFinal(plain);
                return new EncryptedData(Base64.encodeToString(encrypted, Base64.DEFAULT), iv);
            } else {
                Key aesKey = unwrapAesKey(keyStore, context);
                if (aesKey != null) {
                    // This path always uses CBC with a fresh IV, so newly encrypted values always
                    // carry an IV.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
                    byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
                    return new EncryptedData(Base64.encodeToString(encrypted, Base64.DEFAULT), cipher.getIV());
                }
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchProviderException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a string of size characters from SecureRandom; zero gives an empty string and a
     * negative size makes the array allocation throw.
     */
    public String randomString(int size) {
        char[] chars = new char[size];
        for (int i = 0; i < size; ++i) {
            // nextInt(95) yields 0 to 94, so each character is printable ASCII from 32 (space) to
            // 126.
            chars[i] = (char)(32 + (char) this.random.nextInt(127 - 32));
        }
        return new String(chars);
    }

    static {
        logTag = "ga";
    }

    /**
     * Pairs the Base64 ciphertext with the raw IV; both must be kept and passed back to decrypt.
     * The private constructor means only encrypt creates it.
     */
    public static class EncryptedData {

        private final String value;

        private final byte[] iv;

        public byte[] getIv() {
            return iv;
        }

        public String getValue() {
            return value;
        }

        private EncryptedData(String value, byte[] iv) {
            this.value = value;
            this.iv = iv;
        }
    }
}
