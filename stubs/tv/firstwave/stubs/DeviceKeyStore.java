// Stands in for the Android device key store (the "AndroidKeyStore" JCA provider), which the JVM
// test host lacks: a KeyStore of secret keys held in memory and an AES KeyGenerator that takes an
// android.security.keystore.KeyGenParameterSpec and keeps the new key under the spec's alias. The
// app's own code stays written for the platform; the ciphers are the JVM's.
package tv.firstwave.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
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

public final class DeviceKeyStore extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    static final class Entry {
        final SecretKey key; final Date created = new Date();
        Entry(SecretKey key) { this.key = key; }
    }

    /** The keys of the "device", shared by every KeyStore instance as on a phone. */
    static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    DeviceKeyStore() {
        super(NAME, "1.0", "Stand-in for the Android device key store");
        putService(new Service(this, "KeyStore", NAME, KeyStoreEngine.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new KeyStoreEngine(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new AesGenerator(); }
        });
    }

    /** Adds the provider once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new DeviceKeyStore());
    }

    /**
     * Only secret keys are kept here, and only in memory for the life of the JVM. The Android key
     * store also holds private keys with their certificate chains and keeps its keys after the app
     * restarts. Here every certificate lookup gives null.
     */
    public static final class KeyStoreEngine extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry entry = KEYS.get(alias); return entry == null ? null : entry.key; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { Entry entry = KEYS.get(alias); return entry == null ? null : new Date(entry.created.getTime()); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept here");
            KEYS.put(alias, new Entry((SecretKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not accepted");
        }
        /**
         * This stub refuses every certificate entry, unlike the Android key store, which accepts
         * trusted certificate entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not kept here");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("The device key store cannot be exported"); }
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("The device key store loads from no stream");
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = KEYS.get(alias);
            return entry == null ? null : new KeyStore.SecretKeyEntry(entry.key);
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("Only secret keys are kept here");
            KEYS.put(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey()));
        }
        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
            return KEYS.containsKey(alias) && type == KeyStore.SecretKeyEntry.class;
        }
    }

    /**
     * Reads the spec by reflection (getKeystoreAlias, getKeySize), because under Robolectric each
     * sandbox has its own copy of the android classes.
     */
    public static final class AesGenerator extends KeyGeneratorSpi {
        String alias; int bits; SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Initialise with a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("Initialise with a KeyGenParameterSpec"); }
        /**
         * Only the alias and the key size are read from the spec. Purposes, block modes, paddings
         * and user-authentication settings are ignored. The Android key store enforces these when
         * the key is used.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size <= 0 ? 128 : size;
            } catch (ReflectiveOperationException e) { throw new InvalidAlgorithmParameterException(e); }
            if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("The spec names no alias");
            if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("Unsupported AES key size " + bits);
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialised");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded gives the raw key bytes. Android
            // key store keys keep their material inside the store and give null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, new Entry(key));
            return key;
        }
    }
}
