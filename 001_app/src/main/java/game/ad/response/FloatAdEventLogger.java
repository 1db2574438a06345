/*
 * Each callback sends a game_sdk_trigger tracker event with element_type floatAd and an
 * action_module, and most also log a fixed Firebase event. Result callbacks pick success or fail
 * from the AdResult flag and may add its error text. Click, open and close events carry the ad id,
 * and their builders omit the network field.
 */
package game.ad.response;

import android.text.TextUtils;

import app.tracking.EventTracker;
import app.tracking.FirebaseHelper;
import app.data.StringBundle;

/**
 * Reports float ad load, show, open, click, close and request events to Firebase
 * and to the SDK event tracker.
 */
public class FloatAdEventLogger implements FloatAdEvents,FloatAdRequestEvents {

    @Override
    public void onLoadStart() {
        // The builder chain adds the shared identity and network fields before the event-specific
        // params.
        FirebaseHelper.getFirebase().logEvent("ad_float_load_start", null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withNet().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("action_module", "load", 0);
        event.params.putString("result_status", "start", 0);
        event.send();
    }

    @Override
    public void onLoadResult(StringBundle adInfo, AdResult<FloatAdOptions> result) {
        // The Firebase event name follows the success flag, as does result_status below.
        String key = result.success ? "ad_float_load_success" : "ad_float_load_fail";
        FirebaseHelper.getFirebase().logEvent(key, null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withNet().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        // element_id is sent only when ad info is given; a null id is sent as the text
        // "null".
        if (adInfo != null) {
            event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        }

        event.params.putString("action_module", "load", 0);
        event.params.putString("result_status", result.success ? "success" : "fail", 0);
        // Load results attach any non-empty error text, even on success.
        if (!TextUtils.isEmpty(result.error)) {
            event.params.putString("error", result.error, 0);
        }

        event.send();
    }

    @Override
    public void onShowStart() {
        FirebaseHelper.getFirebase().logEvent("ad_float_show_start", null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withNet().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("action_module", "show", 0);
        event.params.putString("result_status", "start", 0);
        event.send();
    }

    @Override
    public void onShowResult(StringBundle adInfo, AdResult<FloatAdOptions> result) {
        String key = result.success ? "ad_float_show_success" : "ad_float_show_fail";
        FirebaseHelper.getFirebase().logEvent(key, null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withNet().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        if (adInfo != null) {
            event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        }

        // Unlike load results, show results send error text only when the show failed.
        if (!result.success && !TextUtils.isEmpty(result.error)) {
            event.params.putString("error", result.error, 0);
        }

        event.params.putString("action_module", "show", 0);
        event.params.putString("result_status", result.success ? "success" : "fail", 0);
        event.send();
    }

    @Override
    public void onFloatClick(StringBundle adInfo) {
        FirebaseHelper.getFirebase().logEvent("ad_float_click", null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        // Here adInfo must not be null, since its id is read without a check.
        event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        event.params.putString("action_module", "clicked", 0);
        event.send();
    }

    @Override
    public void onFloatOpenResult(StringBundle adInfo, AdResult<String> result) {
        // Firebase hears only successful opens, but the tracker event below is sent either way.
        if (result.success) {
            FirebaseHelper.getFirebase().logEvent("ad_float_open", null);
        }

        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        // adInfo is dereferenced without a check here too, so callers must pass it.
        event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        event.params.putString("action_module", "open", 0);
        event.params.putString("result_status", result.success ? "success" : "fail", 0);
        // result_value carries the data string only on success and only when it is non-empty.
        if (result.success && !TextUtils.isEmpty(result.data)) {
            event.params.putString("result_value", result.data == null ? "null" : result.data, 0);
        }

        event.send();
    }

    @Override
    public void onFloatOpen(StringBundle adInfo) {
        // Open start has no Firebase event. The tracker marks it with result_status start under
        // action_module open, matching the later open result.
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        event.params.putString("result_status", "start", 0);
        event.params.putString("action_module", "open", 0);
        event.send();
    }

    @Override
    public void onFloatClose(StringBundle adInfo, boolean byUser) {
        // byUser picks between the user-close and trigger-close Firebase names. The tracker event
        // is the same for both.
        String key = byUser ? "ad_float_user_close" : "ad_float_trigger_close";
        FirebaseHelper.getFirebase().logEvent(key, null);
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("element_id", adInfo.id == null ? "null" : adInfo.id, 0);
        event.params.putString("action_module", "closed", 0);
        event.send();
    }

    @Override
    public void onRequestStart() {
        // Request events go only to the tracker. PagedAdList.loadNextPage calls this through the
        // loader's requestCallback after enqueueing the call.
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withNet().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("action_module", "request", 0);
        event.params.putString("result_status", "start", 0);
        event.send();
    }

    @Override
    public void onRequestResult(AdResult<FloatAdOptions> result) {
        EventTracker.EventBuilder event = (new EventTracker.EventBuilder("game_sdk_trigger")).withAppKey().withSubId().withAid().withWlan0().withUid().withNet().withUuid();
        event.params.putString("element_type", "floatAd", 0);
        event.params.putString("action_module", "request", 0);
        event.params.putString("result_status", result.success ? "success" : "fail", 0);
        // Any non-empty error text is attached, whatever the success flag.
        if (!TextUtils.isEmpty(result.error)) {
            event.params.putString("error", result.error, 0);
        }

        event.send();
    }
}
