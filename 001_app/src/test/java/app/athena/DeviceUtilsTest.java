/*
 * Checks the device readers of DeviceUtils against Robolectric shadows of telephony, Settings and
 * system properties. IDs are read from the device, hashed with SHA-256, and come back empty when
 * missing. It also covers the hex and MD5 helpers, the pay URL per build type, and the secure
 * preferences. Those need an installed ServiceRegistry holding an application.
 */
package app.athena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.registry.ServiceRegistry;

import com.transsion.core.CoreUtil;

import device.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreUtil.init(app);
        // Clears the cached Android ID and OS version, so each test reads them from the device
        // again.
        DeviceUtils.androidIdCache = null;
        DeviceUtils.osVersionCache = "";
    }

    @After
    public void tearDown() {
        ServiceRegistry.instance = null;
    }

    private static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // %064x pads with leading zeros to 64 hex digits, as a 32-byte digest needs.
        return String.format("%064x", new BigInteger(1, d));
    }

    @Test
    public void deviceIdsAreReadFromTheDeviceAndHashed() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // MCC is the first three digits of the subscriber ID ("460") and MNC the next two ("01").
        shadowOf(tm).setSubscriberId("460011234567890");
        ShadowBuild.setSerial("SER-1");
        // The spaces are trimmed before hashing, so the expected hash is of "a1b2".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " a1b2 ");
        shadowOf(tm).setImei(1, "356938035643809");
        shadowOf(tm).setDeviceId(0, "A0000001");
        ShadowSystemProperties.override("ro.os_product.version", "os-2");
        // The installer package name is set on the package manager and read back unchanged.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");

        assertEquals("460", DeviceUtils.getMcc());
        assertEquals("01", DeviceUtils.getMnc());
        assertEquals(sha256("SER-1"), DeviceUtils.getSerialNumber());
        assertEquals(sha256("a1b2"), DeviceUtils.getAndroidId());
        assertEquals(sha256("356938035643809"), DeviceUtils.getImeiBySlot(1));
        // no IMEI in slot 0: its device id is used
        assertEquals(sha256("A0000001"), DeviceUtils.getImeiBySlot(0));
        assertEquals("os-2", DeviceUtils.getOsVersion());
        assertEquals("com.android.vending", DeviceUtils.getInstallerPackage());

        // the first property wins over the second
        DeviceUtils.osVersionCache = "";
        ShadowSystemProperties.override("ro.tranos.version", "tos-1");
        assertEquals("tos-1", DeviceUtils.getOsVersion());
    }

    @Test
    public void deviceWithoutIdsGivesEmptyStrings() {
        assertEquals("", DeviceUtils.getMcc());
        assertEquals("", DeviceUtils.getMnc());
        assertEquals("", DeviceUtils.getSerialNumber());
        assertEquals("", DeviceUtils.getAndroidId());
        assertEquals("", DeviceUtils.getImeiBySlot(0));
        assertEquals("", DeviceUtils.getImsi(0));
        assertEquals("", DeviceUtils.getOsVersion());
        // a SIM code shorter than an MCC gives none
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("46");
        assertEquals("", DeviceUtils.getMcc());
        assertEquals("", DeviceUtils.getMnc());
    }

    @Test
    public void digestsAndPayHosts() {
        // The MD5 of "abc" in lower-case hex; bytesToHex gives two lower-case digits per byte and
        // null for an empty array.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.md5Hex("abc"));
        assertEquals("0aff7f", DeviceUtils.bytesToHex(new byte[]{0x0a, (byte) 0xff, 0x7f}));
        assertNull(DeviceUtils.bytesToHex(new byte[0]));
        // Each build type maps to its own host prefix ("tpay", "spay", "pay"), and a null type
        // gives null.
        assertEquals("https://tpay-api.payhost.example", DeviceUtils.getPayBaseUrl("debug"));
        assertEquals("https://spay-api.payhost.example", DeviceUtils.getPayBaseUrl("test"));
        assertEquals("https://pay-api.payhost.example", DeviceUtils.getPayBaseUrl("release"));
        assertNull(DeviceUtils.getPayBaseUrl(null));
    }

    @Test
    public void securePreferencesWorkBesideTheMasterKeyPair() throws Exception {
        // Installs a keystore provider that Robolectric lacks, so "AndroidKeyStore" can be loaded.
        AndroidKeyStoreProvider.install();
        ServiceRegistry.install(new ServiceRegistry.Builder(app));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Removes any master key that an earlier test left, so the preferences make a new one
        // beside the RSA pair.
        store.deleteEntry("_androidx_security_master_key_");
        DeviceUtils.loadKeyStore(app); // makes the RSA pair of encryptBytes first
        SharedPreferences prefs = DeviceUtils.getSecurePreferences();
        prefs.edit().putString("k", "v").commit();
        assertEquals("v", prefs.getString("k", null));
    }

    @Test
    public void securePreferencesNeedARegistryWithAnApplication() {
        ServiceRegistry.instance = null;
        // With no registry, and with a registry built from a null application,
        // getSecurePreferences throws NullPointerException.
        assertThrows(NullPointerException.class, DeviceUtils::getSecurePreferences);
        ServiceRegistry.install(new ServiceRegistry.Builder(null));
        assertThrows(NullPointerException.class, DeviceUtils::getSecurePreferences);
    }
}
