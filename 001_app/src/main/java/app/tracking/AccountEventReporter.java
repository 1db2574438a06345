/*
 * Reports account lifecycle callbacks to two sinks: a Firebase Analytics event and a
 * "game_sdk_trigger" event built through EventTracker.EventBuilder. onReset and onLogin mark
 * account creation starting and succeeding. onAccountUpdate marks a login start, and
 * onAccountChanged marks a login success or failure. Each trigger event sets app key, sub id and
 * network through builder flags, and sets device fields directly.
 */
package app.tracking;

import android.os.Bundle;
import android.text.TextUtils;

import app.auth.CoreSdk;
import app.network.NetworkMonitor;
import app.auth.store.AccountListener;

import com.transsion.gamecore.bean.AccountInfo;

public class AccountEventReporter implements AccountListener {

	@Override
	public void onReset() {
		// This Firebase event has no parameters, unlike the login events, which carry sub_id and
		// net.
		FirebaseHelper.getFirebase().logEvent("create_account_start", null);
		// The flags here are 2, 64 and 4, which total 70. 70 & 57 is 0, so send() runs on the
		// calling thread even on the main thread.
		EventTracker.EventBuilder builder = new EventTracker.EventBuilder("game_sdk_trigger")
				.withAppKey()
				.withSubId()
				.withNet()
				;
		// action_module, element_type and result_status together name the step, here
		// create/account/start.
		builder.params.putString("action_module", "create", 0);
		builder.params.putString("element_type", "account", 0);
		builder.params.putString("result_status", "start", 0);
		builder.send();
	}

	@Override
	public void onLogin(AccountInfo accountInfo) {
		FirebaseHelper.getFirebase().logEvent("create_account_success", null);
		EventTracker.EventBuilder builder = new EventTracker.EventBuilder("game_sdk_trigger")
				.withAppKey()
				.withSubId()
				.withNet()
				;
		// String.valueOf turns a null field into the text "null", so these three keys are always
		// present.
		builder.params.putString("w0", String.valueOf(accountInfo.wlan0), 0);
		builder.params.putString("uuid", String.valueOf(accountInfo.uuid), 0);
		builder.params.putString("aid", String.valueOf(accountInfo.androidId), 0);

		builder.params.putString("action_module", "create", 0);
		builder.params.putString("element_type", "account", 0);
		builder.params.putString("result_status", "success", 0);

		builder.send();
	}

	@Override
	public void onAccountUpdate(AccountInfo accountInfo) {
		Bundle bundle = new Bundle();
		String subId = CoreSdk.getInstance().subId;
		// Blank sub ids are skipped, so "  " is not sent here. EventTracker's own sub_id check
		// only rejects empty strings.
		if (subId != null && subId.trim().length() > 0) {
			bundle.putString("sub_id", subId);
		}
		bundle.putString("net", NetworkMonitor.getGeneralName());
		FirebaseHelper.getFirebase().logEvent("login_start", bundle);
		EventTracker.EventBuilder builder = new EventTracker.EventBuilder("game_sdk_trigger").withAppKey()
				.withSubId()
				.withNet()
				;
		builder.params.putString("w0", String.valueOf(accountInfo.wlan0), 0);
		builder.params.putString("uuid", String.valueOf(accountInfo.uuid), 0);
		builder.params.putString("aid", String.valueOf(accountInfo.androidId), 0);
		builder.params.putString("action_module", "login", 0);
		builder.params.putString("element_type", "account", 0);
		builder.params.putString("result_status", "start", 0);
		// uid is optional, unlike w0, uuid and aid, and is omitted when empty.
		if (!TextUtils.isEmpty(accountInfo.uid)) {
			builder.params.putString("uid", accountInfo.uid, 0);
		}
		builder.send();
	}

	@Override
	public void onAccountChanged(AccountInfo accountInfo, boolean loginSuccess, int attempt) {
		Bundle bundle = new Bundle();
		String subId = CoreSdk.getInstance().subId;
		if (subId != null && subId.trim().length() > 0) {
			bundle.putString("sub_id", subId);
		}
		if (loginSuccess) {
			// try_count is only added on success and carries the attempt argument.
			bundle.putInt("try_count", attempt);
		}
		bundle.putString("net", NetworkMonitor.getGeneralName());
		// One bundle serves both outcomes. Only the event name and try_count differ.
		FirebaseHelper.getFirebase().logEvent(loginSuccess ? "login_success" : "login_fail", bundle);
		EventTracker.EventBuilder builder = new EventTracker.EventBuilder("game_sdk_trigger")
				.withAppKey()
				.withSubId()
				.withNet()
				;
		builder.params.putString("w0", String.valueOf(accountInfo.wlan0), 0);
		builder.params.putString("uuid", String.valueOf(accountInfo.uuid), 0);
		builder.params.putString("aid", String.valueOf(accountInfo.androidId), 0);
		builder.params.putString("action_module", "login", 0);
		builder.params.putString("element_type", "account", 0);
		builder.params.putString("result_status", loginSuccess ? "success" : "fail", 0);
		if (!TextUtils.isEmpty(accountInfo.uid)) {
			builder.params.putString("uid", accountInfo.uid, 0);
		}
		builder.send();
	}
}
