package app.keystore;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreHelperTest {

    @Test
    public void withoutAndroidKeyStoreNoKeyPairIsMade() {
        assertFalse(new KeyStoreHelper().ensureKeyPair(RuntimeEnvironment.getApplication()));
    }
}
