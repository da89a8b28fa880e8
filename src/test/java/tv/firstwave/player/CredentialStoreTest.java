/*
 * Checks that CredentialStore seals a login with DeviceCryptography before it reaches the
 * "account" preference. It also checks that the login loads only for the host it was saved with,
 * and that a stored record with a changed bit is rejected. DeviceKeyStore.install runs before each
 * test so the cryptography has a key store to work with.
 */
package tv.firstwave.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.firstwave.stubs.DeviceKeyStore;

@RunWith(RobolectricTestRunner.class)
public class CredentialStoreTest {
    static final String HOST = "http://provider.example:8080";
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("credentials", 0);
    final CredentialStore store = new CredentialStore(prefs, new CredentialStore.DeviceCryptography());

    @Before public void deviceKeyStore() { DeviceKeyStore.install(); }

    @Test public void savedLoginIsEncryptedAndLoadsForItsHostOnly() throws Exception {
        store.save(HOST, "demo1", "secret1");
        byte[] sealed = Base64.decode(prefs.getString("account", ""), Base64.NO_WRAP);
        // ISO-8859-1 maps each byte to one char, so a plaintext password would show up here as a
        // substring.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("secret1"));
        JSONObject login = store.load(HOST);
        assertEquals("demo1", login.getString("user"));
        assertEquals("secret1", login.getString("password"));
        // A different host gets null, not the stored login.
        assertNull(store.load("http://other.example"));
    }

    @Test public void tamperedRecordIsRefused() throws Exception {
        store.save(HOST, "demo1", "secret1");
        byte[] sealed = Base64.decode(prefs.getString("account", ""), Base64.NO_WRAP);
        // One bit of the password: without the tag check this would still parse, as another password.
        sealed[12 + new JSONObject().put("host", HOST).put("user", "demo1").put("password", "secret1").toString().indexOf("secret1")] ^= 1;
        prefs.edit().putString("account", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        // assertThrows accepts any Exception, so the test does not pin which error the failed
        // check raises.
        assertThrows(Exception.class, () -> store.load(HOST));
    }
}
