/*
 * Checks that NKeychain stores a value encrypted in the activity's private preferences, reads and
 * updates it, cannot read it under another alias, and removes it only once.
 */
package com.telrivio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telrivio.vpn.host.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NKeychainTest {
    @Test
    public void valuesAreStoredEncryptedReadBackAndRemoved() {
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new AndroidKeyStoreProvider());
        AppActivity activity = Qt.launch();
        NKeychain keychain = new NKeychain(activity, "vpn");

        assertTrue(keychain.insert("token", "secret"));
        assertEquals("secret", keychain.find("token"));
        String stored = activity.getPreferences(Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(stored);
        assertNotEquals("secret", stored);

        assertTrue(keychain.update("token", "renewed"));
        assertEquals("renewed", keychain.find("token"));

        keychain.setAlias("other");
        // After the alias switch, the test expects the stored token not to decrypt to its value.
        assertNotEquals("renewed", keychain.find("token"));

        assertTrue(keychain.remove("token"));
        assertNull(keychain.find("token"));
        // A second remove of the same entry reports false.
        assertFalse(keychain.remove("token"));
    }
}
