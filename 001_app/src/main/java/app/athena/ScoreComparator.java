/*
 * Sorts location keys by size in descending order by subtracting sizes. With sizes 3 and 7, the
 * key of size 7 comes first.
 */
package app.athena;

import java.util.Comparator;

import app.location.LocationKey;

/**
 * Orders location keys by size, largest first.
 */
public final class ScoreComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        LocationKey key1=(LocationKey) o1;
        LocationKey key2=(LocationKey) o2;

        return key2.size - key1.size;

    }

}
