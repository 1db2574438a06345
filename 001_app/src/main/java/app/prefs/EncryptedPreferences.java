/*
 * Wraps a private SharedPreferences file and stores every value as an encrypted string. Writes go
 * through EncryptedEditor, which turns the value into text, encrypts its bytes with
 * DeviceUtils.encryptBytes under the context and salt, and puts the result with putString. Each
 * getter reads that string, decrypts it with DeviceUtils.decryptString and parses it back to the
 * requested type. An absent key, a null decryption result or unparsable text all yield the
 * caller's default. getAll, the string-set methods and listener registration throw
 * UnsupportedOperationException.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import app.athena.DeviceUtils;

import java.util.Map;
import java.util.Set;

public class EncryptedPreferences implements SharedPreferences {

    public final Context context;
    public final String  salt;

    public final SharedPreferences prefs;

    public EncryptedPreferences(Context context, String salt) {
        this.context = context;
        this.salt = salt;
        // The salt also names the backing file, so each salt value gets its own separate store
        // opened in private mode.
        this.prefs = context.getSharedPreferences(salt, Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // All values are stored as strings, so every getter reads with getString first and
        // converts only after decrypting.
        String stored = prefs.getString(key, null);
        if (stored == null) return defValue;
        stored = DeviceUtils.decryptString(context, salt, stored);
        // A null result from decryptString falls back to defValue just like a missing key.
        return stored == null ? defValue : stored;
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(String key, int defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) return defValue;
        stored = DeviceUtils.decryptString(context, salt, stored);
        if (stored == null) return defValue;
        try {
            // Decrypted text that is not an int, e.g. "abc" or "3000000000", returns defValue
            // instead of throwing.
            return Integer.parseInt(stored);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) return defValue;
        stored = DeviceUtils.decryptString(context, salt, stored);
        if (stored == null) return defValue;
        try {
            return Long.parseLong(stored);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public float getFloat(String key, float defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) return defValue;
        stored = DeviceUtils.decryptString(context, salt, stored);
        if (stored == null) return defValue;
        try {
            return Float.parseFloat(stored);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String stored = prefs.getString(key, null);
        if (stored == null) return defValue;
        stored = DeviceUtils.decryptString(context, salt, stored);
        if (stored == null) return defValue;
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case; any other
            // decrypted text, e.g. "1", gives false rather than defValue.
            return Boolean.parseBoolean(stored);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public boolean contains(String key) {
        // Checks only that the key exists in the backing file; the value is not decrypted, so a
        // key whose value cannot be decrypted still counts as present.
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        // Hands the editor the same context and salt the getters decrypt with, wrapped around a
        // fresh backing editor.
        return new EncryptedEditor(context, prefs.edit(), salt);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        throw new UnsupportedOperationException();
    }

    public static class EncryptedEditor implements Editor {

        public final Context context;
        public final Editor  editor;
        public final String  salt;

        public EncryptedEditor(Context context, Editor editor, String salt) {
            this.context = context;
            this.editor = editor;
            this.salt = salt;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            // A null value skips encryption; on the Android editor, putString with null is
            // equivalent to remove.
            if (value == null) {
                editor.putString(key, null);
                return this;
            }

            // If encryption yields null the write is skipped and returns normally, so the
            // previously stored value for the key stays.
            String encrypted = DeviceUtils.encryptBytes(context, salt, value.getBytes());
            if (encrypted == null) return this;
            editor.putString(key, encrypted);
            return this;
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putInt(String key, int value) {
            // Numbers are stored in their text form, e.g. 42 becomes "42" before encryption, so a
            // value written by putInt can also be read back by getLong.
            String encrypted = DeviceUtils.encryptBytes(context, salt,
                                                        String.valueOf(value).getBytes());
            if (encrypted == null) return this;
            editor.putString(key, encrypted);
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            String encrypted = DeviceUtils.encryptBytes(context, salt,
                                                        String.valueOf(value).getBytes());
            if (encrypted == null) return this;
            editor.putString(key, encrypted);
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            // String.valueOf(1.5f) gives "1.5", which Float.parseFloat in getFloat turns back into
            // 1.5f.
            String encrypted = DeviceUtils.encryptBytes(context, salt,
                                                        String.valueOf(value).getBytes());
            if (encrypted == null) return this;
            editor.putString(key, encrypted);
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            String encrypted = DeviceUtils.encryptBytes(context, salt,
                                                        String.valueOf(value).getBytes());
            if (encrypted == null) return this;
            editor.putString(key, encrypted);
            return this;
        }

        @Override
        public Editor remove(String key) {
            // Removal and clearing pass straight through because no value needs encrypting.
            editor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // Nothing reaches the backing file until commit or apply is forwarded to the backing
            // editor.
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
