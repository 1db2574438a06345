package app.athena;

import java.util.Comparator;

import app.location.LocationKey;

/**
 * Orders location keys by size, largest first.
 */
public final class ScoreComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        LocationKey sr1=(LocationKey) o1;
        LocationKey sr2=(LocationKey) o2;

        return sr2.size - sr1.size;

    }

}
