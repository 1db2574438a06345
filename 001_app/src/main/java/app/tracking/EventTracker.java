/*
 * Wraps one AnalyticsSdk instance for GameAnalytics.APP_ID behind a lazily created singleton.
 * Callers fill an EventBuilder with parameters and flag bits, then call send(). That either calls
 * sendEventInternal directly or queues it on CoreSdk's executor. sendEventInternal shows the
 * builder to registered listeners, adds app key, sub id, network label and account fields
 * according to the flags, then tracks the event.
 */
package app.tracking;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import app.auth.CoreSdk;
import app.network.NetworkMonitor;
import app.auth.session.UserHelper;
import app.athena.AnalyticsSdk;

import com.transsion.game.analytics.GameAnalytics;
import com.transsion.gamecore.bean.AccountInfo;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EventTracker {

	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	public final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	public final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

	/**
	 * Listeners are iterated under readLock in sendEventInternal.
	 */
	public final ArraySet<EventListener> listeners = new ArraySet<>(2);

	public static volatile EventTracker instance;

	public final AnalyticsSdk analytics;
	public final int appId;

	/**
	 * Double-checked locking over the volatile field, so concurrent first callers share one
	 * instance and one SDK initialization.
	 */
	public static EventTracker getInstance() {
		if (instance == null) {
			synchronized (EventTracker.class) {
				if (instance == null) {
					instance = new EventTracker();
				}
			}
		}
		return instance;
	}

	/**
	 * Initializes the analytics SDK, so the first getInstance() needs CoreSdk's application to be
	 * available.
	 */
	public EventTracker() {
		Application application = CoreSdk.getApplication();
		appId = GameAnalytics.APP_ID;
		AnalyticsSdk.init(application, null, appId, false, false);
		AnalyticsSdk.setTestMode(false);
		analytics = AnalyticsSdk.getInstance(appId);
	}

	public final void sendEventInternal(String eventName, @NonNull EventBuilder builder) {
		// Listeners see the builder before any flag fields are added.
		readLock.lock();
		int size = listeners.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				EventListener listener = listeners.valueAt(i);
				if (listener != null) {
					listener.onEvent(builder);
				}
			}
		}
		readLock.unlock();
		// Flag bits: 1 uid, 2 app_key, 4 net, 8 aid, 16 uuid, 32 w0, 64 sub_id.
		if ((builder.flags & 2) != 0) {
			builder.params.putString("app_key", String.valueOf(CoreSdk.getInstance().appId), 0);
		}
		if ((builder.flags & 64) != 0) {
			String subId = CoreSdk.getInstance().subId;
			if (!TextUtils.isEmpty(subId)) {
				builder.params.putString("sub_id", subId, 0);
			}
		}
		if ((builder.flags & 4) != 0) {
			builder.params.putString("net", String.valueOf(NetworkMonitor.getGeneralName()), 0);
		}
		// Account info is fetched at most once per event. Example: flags 8|16 trigger one fetch,
		// reused for both aid and uuid.
		AccountInfo acc = null;
		if ((builder.flags & 8) != 0) {
			acc = UserHelper.fetchAccountInfo(null);
			if (!TextUtils.isEmpty(acc.androidId)) {
				builder.params.putString("aid", acc.androidId, 0);
			}
		}
		if ((builder.flags & 16) != 0) {
			if (acc == null) {
				acc = UserHelper.fetchAccountInfo(null);
			}
			if (!TextUtils.isEmpty(acc.uuid)) {
				builder.params.putString("uuid", acc.uuid, 0);
			}
		}

		if ((builder.flags & 1) != 0) {
			if (acc == null) {
				acc = UserHelper.fetchAccountInfo(null);
			}
			if (!TextUtils.isEmpty(acc.uid)) {
				builder.params.putString("uid", acc.uid, 0);
			}
		}
		if ((builder.flags & 32) != 0) {
			if (acc == null) {
				acc = UserHelper.fetchAccountInfo(null);
			}
			if (!TextUtils.isEmpty(acc.wlan0)) {
				builder.params.putString("w0", acc.wlan0, 0);
			}
		}

		analytics.event.EventBuilder params = builder.params;
		Log.d("AthenaLog", "sendEventInternal()-> TEST = false , Loggable = " + Log.isLoggable("AthenaLog", Log.DEBUG));
		if (Log.isLoggable("AthenaLog", Log.DEBUG)) {
			Log.d("AthenaLog", "sendEvent()-> eventName = " + eventName + " , trackData = " + params.json);
		}
		analytics.trackEvent(eventName, params, appId);
	}

	public static class EventBuilder {

		public final String eventName;
		public final analytics.event.EventBuilder params = new analytics.event.EventBuilder();
		/**
		 * A bit set built by the with* methods and read only in sendEventInternal.
		 */
		public int flags;

		public EventBuilder(String eventName) {
			this.eventName = eventName;
		}

		public EventBuilder withWlan0() {
			flags |= 32;
			return this;
		}

		public EventBuilder withUuid() {
			flags |= 16;
			return this;
		}

		public EventBuilder withNet() {
			flags |= 4;
			return this;
		}

		public EventBuilder withAid() {
			flags |= 8;
			return this;
		}

		public EventBuilder withAppKey() {
			flags |= 2;
			return this;
		}

		public EventBuilder withSubId() {
			flags |= 64;
			return this;
		}

		public EventBuilder withUid() {
			flags |= 1;
			return this;
		}

		public void send() {
			EventTracker tracker = EventTracker.getInstance();
			// Flags that need account info are sent off the main thread.
			if ((flags & 0b111001) != 0 && (Thread.currentThread() == Looper.getMainLooper().getThread())) {
				// 0b111001 is 57 = 32 + 16 + 8 + 1, the w0, uuid, aid and uid bits. A main-thread
				// send with withUid queues work on the executor; one with only withNet (4 & 57 =
				// 0) runs inline. The builder itself is queued, so changes made to it after send()
				// can reach the queued event.
				CoreSdk.getInstance().executor.execute(new EventTask(
						tracker,
						eventName,
						this
				));
			} else {
				tracker.sendEventInternal(eventName, this);
			}
		}
	}
}
