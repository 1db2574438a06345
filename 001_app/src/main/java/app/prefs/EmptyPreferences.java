/*
 * Implements SharedPreferences with no storage at all. Reads return the caller's default or a new
 * empty container, contains is always false, and listener registration is ignored. edit hands out
 * an EmptyEditor whose puts, removes and clears are all discarded and whose commit reports false.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.util.ArrayMap;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmptyPreferences implements SharedPreferences {

    @Override
    public Map<String, ?> getAll() {
        // Each call builds a new mutable empty map, so a caller that changes it affects no later
        // call.
        return new ArrayMap<>(4);
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // Returns null even when a non-null default is passed; the numeric and boolean getters
        // return their default instead.
        return null;
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        // Returns a new empty set rather than defValues, so a null default still yields a non-null
        // set.
        return new HashSet<>(4);
    }

    @Override
    public int getInt(String key, int defValue) {
        return defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        return defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        return defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public boolean contains(String key) {
        // Consistent with getAll being empty: no key is ever reported present.
        return false;
    }

    @Override
    public Editor edit() {
        // Each call returns a new editor; nothing written through it is visible to the getters.
        return new EmptyEditor();
    }

    /**
     * Listeners are accepted and dropped because no stored value can ever change.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    public static class EmptyEditor implements Editor {

        @Override
        public Editor putString(String key, @Nullable String value) {
            return this;
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return this;
        }

        @Override
        public Editor remove(String key) {
            return this;
        }

        @Override
        public Editor clear() {
            return this;
        }

        @Override
        public boolean commit() {
            // Reports failure because nothing was written; apply likewise does nothing.
            return false;
        }

        @Override
        public void apply() {

        }
    }
}
