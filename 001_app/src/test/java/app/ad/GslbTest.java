/*
 * Checks how DeviceUtils rewrites a URL's host through GslbManager's table of host to address.
 * Without a client, URLs pass unchanged. With one, hosts the client lists are looked up in the
 * background. Until that lookup runs, or when it fails, a host maps to "blank". A lookup failure
 * or an unknown host gives null, or the URL itself when the fallback flag is set.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.athena.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class GslbTest {

    @Before
    public void setUp() {
        // Clears the singleton and the client, so that each test builds its table from the client
        // it sets.
        GslbManager.instance = null;
        DeviceUtils.gslbSdk = null;
    }

    @After
    public void tearDown() {
        DeviceUtils.gslbSdk = null;
    }

    @Test
    public void withoutClientUrlsStayAndAreNotResolvable() {
        assertEquals("http://localhost/a", DeviceUtils.resolveUrl("http://localhost/a", false));
        assertFalse(DeviceUtils.isResolvable("http://localhost/a"));
    }

    @Test
    public void staleTableIsRefreshedOffTheCallerAndMappedHostsReplaceTheUrlHost() throws Exception {
        // The client lists two hosts; the address for nohost.invalid is put in by hand below,
        // before any refresh runs.
        DeviceUtils.gslbSdk = new GslbClient("localhost", "nohost.invalid");
        GslbManager manager = GslbManager.getInstance();
        manager.hostMap.put("nohost.invalid", "10.0.0.9");
        // "blank" until the refresh this call starts has run
        assertNull(DeviceUtils.resolveUrl("http://localhost:8080/a", false));
        assertEquals("http://localhost:8080/a", DeviceUtils.resolveUrl("http://localhost:8080/a", true));
        assertEquals("http://10.0.0.9/a", DeviceUtils.resolveUrl("http://nohost.invalid/a", false));
        // Waits up to 600 × 50 ms = 30 s, until the refresh has resolved localhost and has
        // overwritten the hand-made entry with "blank".
        for (int i = 0; i < 600 && ("blank".equals(manager.hostMap.get("localhost"))
                || !"blank".equals(manager.hostMap.get("nohost.invalid"))); i++) {
            Thread.sleep(50);
        }
        String address = InetAddress.getByName("localhost").getHostAddress();
        assertEquals(address, manager.hostMap.get("localhost"));
        // Only the host is replaced; the port and path stay.
        assertEquals("http://" + address + ":8080/a", DeviceUtils.resolveUrl("http://localhost:8080/a", false));
        assertTrue(DeviceUtils.isResolvable("http://localhost/b"));
        // an unresolvable host maps to "blank"; a host outside the table is not mapped
        assertEquals("blank", manager.hostMap.get("nohost.invalid"));
        assertFalse(DeviceUtils.isResolvable("http://nohost.invalid/a"));
        // A host outside the table gives null without the fallback flag and the URL unchanged with
        // it; an empty URL comes back empty.
        assertNull(DeviceUtils.resolveUrl("http://other.example/a", false));
        assertEquals("http://other.example/a", DeviceUtils.resolveUrl("http://other.example/a", true));
        assertEquals("", DeviceUtils.resolveUrl("", false));
    }
}
