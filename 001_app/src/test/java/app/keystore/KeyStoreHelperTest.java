/*
 * Checks that KeyStoreHelper.ensureKeyPair creates a private-key entry under the alias "crypto" in
 * the AndroidKeyStore supplied by the test provider. A second call should find that entry instead
 * of making another.
 */
package app.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    @Test
    public void theFirstCallMakesThePairAndASecondFindsIt() throws Exception {
        AndroidKeyStoreProvider.install();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The entry is deleted first so the first call has to create it. others counts the
        // remaining entries, so the final size check sees exactly one added.
        store.deleteEntry("crypto");
        int others = store.size();
        KeyStoreHelper helper = new KeyStoreHelper();
        assertTrue(helper.ensureKeyPair(RuntimeEnvironment.getApplication()));
        Key made = store.getKey("crypto", null);
        assertTrue(store.getEntry("crypto", null) instanceof KeyStore.PrivateKeyEntry);

        assertTrue(helper.ensureKeyPair(RuntimeEnvironment.getApplication()));
        // The second call leaves the same key object in place, so the pair was not regenerated.
        assertSame(made, store.getKey("crypto", null));
        assertEquals(others + 1, store.size());
    }
}
