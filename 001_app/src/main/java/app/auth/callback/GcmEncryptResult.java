/*
 * Holder with final fields pairing an outgoing RequestFormat with the key and IV bytes kept
 * alongside it; the arrays are stored as given, so the caller and this holder share them.
 */
package app.auth.callback;

import androidx.annotation.NonNull;

import com.transsion.gamecore.bean.RequestFormat;

import java.util.Arrays;

public class GcmEncryptResult {

    public final RequestFormat requestFormat;
    public final byte[] clearKey;
    public final byte[] clearIv;

    public GcmEncryptResult(RequestFormat requestFormat, byte[] clearKey, byte[] clearIv) {
        this.requestFormat = requestFormat;
        this.clearKey = clearKey;
        this.clearIv = clearIv;
    }

    @NonNull
    @Override
    public String toString() {
        // Arrays.toString prints the byte contents rather than the array identities.
        return "GcmEncryptResult{"
                + "requestFormat="
                + requestFormat
                + ", clearKey="
                + Arrays.toString(clearKey)
                + ", clearIv="
                + Arrays.toString(clearIv)
                + '}';
    }
}
