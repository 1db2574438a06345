/*
 * Encodes a latitude/longitude pair as a geohash bit string left-aligned in a 64-bit long. The
 * constructor alternates between longitude and latitude, starting with longitude, and each bit
 * halves the current range. BASE32 and CHAR_INDEX map between 5-bit groups and geohash characters.
 */
package app.location;

import java.util.HashMap;
import java.util.Map;

public class GeoHash {
    public static final char[] BASE32 = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    public static final Map<Character, Integer> CHAR_INDEX = new HashMap<Character, Integer>();
    public long bits = 0;
    public byte bitCount = 0;

    static {
        for (int i = 0; i < BASE32.length; i++) {
            CHAR_INDEX.put(BASE32[i], i);
        }
    }

    public static GeoHash encode(double latitude, double longitude, int characters) {
        // Each character holds 5 bits, so 12 characters give 60 bits.
        if (characters <= 12) {
            int bits = characters * 5;
            if (bits > 60) bits = 60;
            return new GeoHash(latitude, longitude, bits);
        } else {
            throw new IllegalArgumentException("A geohash can only be 12 character long.");
        }
    }

    public GeoHash(double latitude, double longitude, int numberOfBits) {
        int precision = Math.min(numberOfBits, 64);
        boolean isEvenBit = true;
        // the two ranges of lat and lng
        double[] latRange = {-90.0, 90.0};
        double[] lngRange = {-180.0, 180.0};

        // For example, longitude 100 gives bit 1 (100 >= 0) and narrows to [0, 180], then latitude
        // -45 gives bit 0 and narrows to [-90, 0], so the first bits are 10.
        while (bitCount < precision) {
            if (isEvenBit) {
                // bisect lng range
                addBit(longitude, lngRange);
            } else {
                // bisect lat range
                addBit(latitude, latRange);
            }

            isEvenBit = !isEvenBit;
        }

        // shifted (64 - precision) bit to the left
        bits <<= (64 - precision);
    }

    /**
     * Sets the bit to 1 when the target is at or above the midpoint. It narrows outRange in place,
     * so the caller's array carries the shrunken range into the next call.
     */
    public final void addBit(double target, double[] outRange) {
        double mid = (outRange[0] + outRange[1]) / 2;
        if (target >= mid) {
            bitCount++;
            bits <<= 1;
            bits |= 0x01;
            outRange[0] = mid;
        } else {
            bitCount++;
            bits <<= 1;
            outRange[1] = mid;
        }
    }

}
