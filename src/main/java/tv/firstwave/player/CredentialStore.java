package tv.firstwave.player;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * The remembered managed-service login: one encrypted {host, user, password} record under the
 * "account" key, Base64 without line breaks, the same form PlaylistStore uses.
 */
final class CredentialStore {
    interface Cryptography {
        byte[] encrypt(byte[] plain) throws Exception;
        byte[] decrypt(byte[] sealed) throws Exception;
    }

    /**
     * AES-GCM under a key that never leaves the platform key store. It needs no Context, no user
     * authentication and no unlocked screen, so the recording service and alarm receivers can use
     * it. The output is the 12-byte IV followed by ciphertext and tag; altered input throws.
     */
    static final class DeviceCryptography implements Cryptography {
        static final String STORE = "AndroidKeyStore", ALIAS = "device-credentials";
        static final int IV_BYTES = 12, TAG_BITS = 128;
        static SecretKey key;

        /** The key is created once, on first use, and shared by every instance and thread. */
        static synchronized SecretKey key() throws Exception {
            if (key != null) return key;
            KeyStore store = KeyStore.getInstance(STORE);
            store.load(null);
            if (store.containsAlias(ALIAS)) return key = (SecretKey) store.getKey(ALIAS, null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build());
            return key = generator.generateKey();
        }

        @Override public byte[] encrypt(byte[] plain) throws Exception {
            // The key store chooses a fresh random IV for every encryption.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV(), body = cipher.doFinal(plain);
            byte[] sealed = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, sealed, 0, iv.length);
            System.arraycopy(body, 0, sealed, iv.length, body.length);
            return sealed;
        }

        @Override public byte[] decrypt(byte[] sealed) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES));
            return cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
        }
    }

    final SharedPreferences prefs;
    final Cryptography crypto;

    CredentialStore(SharedPreferences prefs, Cryptography crypto) {
        this.prefs = prefs;
        this.crypto = crypto;
    }

    boolean hasSaved() { return prefs.contains("account"); }

    /** The saved record when it belongs to host, otherwise null. A record that cannot be decrypted throws. */
    JSONObject load(String host) throws Exception {
        String stored = prefs.getString("account", null);
        if (stored == null) return null;
        JSONObject record = new JSONObject(new String(crypto.decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        return host.equals(record.optString("host")) ? record : null;
    }

    /** commit() reports failure, so a login that was not saved becomes an exception. */
    void save(String host, String user, String password) throws Exception {
        byte[] plain = new JSONObject().put("host", host).put("user", user).put("password", password)
                .toString().getBytes(StandardCharsets.UTF_8);
        String value = Base64.encodeToString(crypto.encrypt(plain), Base64.NO_WRAP);
        if (!prefs.edit().putString("account", value).commit()) throw new IOException("Could not save the login");
    }

    void clear() throws Exception {
        if (!prefs.edit().remove("account").commit()) throw new IOException("Could not remove the saved login");
    }
}
