/*
 * Lazily creates one FirebaseAnalytics instance for CoreSdk's application, using double-checked
 * locking on a volatile field, so concurrent first callers share it.
 */
package app.tracking;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.auth.CoreSdk;

public final class FirebaseHelper {

	public static volatile FirebaseAnalytics firebase;

	public static  FirebaseAnalytics getFirebase() {
		if (firebase == null) {
			synchronized (FirebaseHelper.class) {
				if (firebase == null) {
					firebase = FirebaseAnalytics.getInstance(CoreSdk.getInstance().application);
				}
			}
		}
		return firebase;
	}
}
