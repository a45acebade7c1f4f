/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" so that JVM tests can run code which
 * asks for that provider by name. Generator makes a random AES key and files it in the static KEYS
 * map under the alias taken from the KeyGenParameterSpec given to init. Store reads the same map,
 * so a key made through KeyGenerator can then be found through
 * KeyStore.getInstance("AndroidKeyStore"). Init with a spec must come before generateKey. Load and
 * store do nothing, so keys live only as long as the JVM and are shared by every test in it.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JVM has no "AndroidKeyStore" provider, which KeystoreCipher uses: this one keeps AES keys in
 * memory, made by KeyGenerator.getInstance("AES", "AndroidKeyStore") for the spec's alias.
 */
public final class FakeAndroidKeyStore extends Provider {

    /**
     * Shared by every Generator and Store instance and by every test in the JVM. ConcurrentHashMap
     * rejects null keys, so a lookup or put with a null alias throws NullPointerException.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    /**
     * Private, so instances come only from install.
     */
    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests");
        // JCA creates these classes by reflection from their names, which is why the nested
        // classes are public with the implicit public no-argument constructor.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Replaces one installed from another class loader, whose spec class would differ. */
    public static void install() {
        // Security.addProvider refuses a provider whose name is already installed, so without this
        // removal an earlier instance would stay in place.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FakeAndroidKeyStore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is read from the spec, and any other spec type fails here with
            // ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Only the spec-based init is supported, so the alias always comes from a
            // KeyGenParameterSpec.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // 32 bytes gives a 256-bit AES key whatever key size the spec asked for, drawn from a
            // new SecureRandom rather than the one passed to init.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Replaces any earlier key under the same alias, so text encrypted with the old key
            // can no longer be decrypted.
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            // The protection parameter is ignored, and an unknown alias yields null instead of an
            // exception.
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        /**
         * Only secret keys are held, so there are never certificate entries and the certificate
         * getters return null.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Does nothing, so the usual keyStore.load(null) call before use succeeds and the contents
         * are just the map.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Keys can only enter through Generator, never through setKeyEntry.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
    }
}
