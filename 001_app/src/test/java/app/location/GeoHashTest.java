/*
 * Tests GeoHash.encode against a known geohash string, the key string and equality rules of
 * LocationKey, and two comparators that sort in descending order.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import app.athena.ScoreComparator;
import app.athena.WifiLevelComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoHashTest {

    @Test
    public void encodeGivesTheGeohashBits() {
        // Each geohash character carries 5 bits, so 11 characters give 55 bits. The expected value
        // shifts in each character's index and is then moved up 9 bits, since 55 + 9 = 64 puts the
        // hash at the top of the long.
        GeoHash hash = GeoHash.encode(57.64911, 10.40744, 11);
        long expected = 0;
        for (char c : "u4pruydqqvj".toCharArray()) {
            expected = expected << 5 | GeoHash.CHAR_INDEX.get(c);
        }
        assertEquals(55, hash.bitCount);
        assertEquals(expected << 9, hash.bits);
        // 12 characters give 60 bits; 13 would need 65, more than a long holds, and are rejected.
        assertEquals(60, GeoHash.encode(-33.9, 151.2, 12).bitCount);
        assertThrows(IllegalArgumentException.class, () -> GeoHash.encode(0, 0, 13));
    }

    @Test
    public void locationKeysAreEqualByTagKeyColAndRow() {
        LocationKey key = new LocationKey("a", "b", 2, 3, 10);
        // The fourth constructor argument comes before the third in the key string.
        assertEquals("a-b-3-2", key.toKey());
        // The last argument takes no part in equals or hashCode, but swapping the third and fourth
        // does. A LocationKey never equals its own key string.
        assertEquals(key, new LocationKey("a", "b", 2, 3, 99));
        assertTrue(new HashSet<>(Arrays.asList(key)).contains(new LocationKey("a", "b", 2, 3, 99)));
        assertNotEquals(key, new LocationKey("a", "b", 3, 2, 10));
        assertNotEquals(key, "a-b-3-2");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void comparatorsPutTheLargestFirst() {
        LocationKey small = new LocationKey("a", "s", 0, 0, 1);
        LocationKey big = new LocationKey("a", "b", 0, 0, 5);
        List<LocationKey> keys = Arrays.asList(small, big);
        // The order follows the last argument, 5 before 1, whatever the other fields hold.
        keys.sort(new ScoreComparator());
        assertEquals(Arrays.asList(big, small), keys);

        ScanResult weak = new ScanResult();
        weak.level = -80;
        ScanResult strong = new ScanResult();
        strong.level = -40;
        List<ScanResult> results = Arrays.asList(weak, strong);
        // Stronger signal comes first: -40 dBm before -80 dBm.
        results.sort(new WifiLevelComparator());
        assertEquals(Arrays.asList(strong, weak), results);
    }
}
