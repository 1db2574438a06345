/*
 * Identifies a grid cell by tag, key, row and column. Equality and hashing both use the joined
 * string from toKey.
 */
package app.location;

import android.text.TextUtils;

public class LocationKey {
    public String tag;
    public String key;
    public int row;//行
    public int col;//列
    public int size;

    public LocationKey() {
    }

    public LocationKey(String tag, String key, int row, int col, int size) {
        this.tag = tag;
        this.key = key;
        this.row = row;
        this.col = col;
        this.size = size;
    }

    /**
     * Column comes before row, and size is left out. Two keys that differ only in size are
     * therefore equal.
     */
    public String toKey() {
        return tag + "-" + key + "-" + col + "-" + row;
    }

    @Override
    public boolean equals(Object object) {
        // Object.equals here is identity, so the same instance matches without building keys.
        if (super.equals(object)) {
            return true;
        }

        if (object instanceof LocationKey) {
            LocationKey target = (LocationKey) object;
            return TextUtils.equals(this.toKey(), target.toKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same key as equals, so equal keys hash alike.
        return toKey().hashCode();
    }

}
