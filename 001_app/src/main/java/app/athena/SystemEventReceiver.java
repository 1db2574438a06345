/*
 * Reacts to system broadcasts and one custom track action. Screen off and screen on update the
 * shared DeviceUtils.screenOn flag, and screen off also sends code 501. The custom action forwards
 * an event built from the intent extras to the tracker. A connectivity change reconnects the
 * upload channel when the tracker is ready. A change in location providers sends code 502 when
 * fine location permission is granted and a provider is enabled.
 */
package app.athena;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import analytics.event.EventBuilder;
import analytics.event.EventIdRegistry;
import app.network.util.DeviceUtils;

@TargetApi(17)
public class SystemEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            DeviceUtils.screenOn = false;
            EventTracker.getTracker(EventIdRegistry.DEFAULT).trackCode(501, 0L);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            DeviceUtils.screenOn = true;
        } else if ("com.transsion.athena.track_event".equals(action)) {
            DeviceUtils.logger.log("Athena receive action = " + action);

            // Any failure while reading the extras or forwarding the event is printed and ignored,
            // so the receiver keeps running.
            try {
                // The tracker id is 0 when the intent has no "tid" extra.
                long tid = intent.getLongExtra("tid",0);
                String eventName = intent.getStringExtra("eventName");
                EventBuilder eventBuilder = intent.getParcelableExtra("trackData");

                String sessionId = intent.getStringExtra("sessionId");

                // The session id is added to the event JSON as "scode" only when it is present and
                // not empty.
                if(!TextUtils.isEmpty(sessionId)){
                    eventBuilder.json.put("scode", sessionId);
                }
                EventTracker.getTracker(tid).trackEvent(eventName, eventBuilder,tid);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            try {
                // A reconnect needs three things: a usable network, the screen on as last recorded
                // by this receiver, and an existing tracker instance.
                if (DeviceUtils.isNetworkAvailable(context) && DeviceUtils.screenOn && EventTracker.instance != null) {

                    EventTracker tracker = EventTracker.instance;

                    // The receiver continues only when the state is 3 or the tracker reports that
                    // it is ready.
                    if (EventTracker.state != 3 && !EventTracker.isReady()) {
                        return;
                    }

                    // The receiver connects only when uploadState is 0 and the tracker has a
                    // channel.
                    if (EventTracker.uploadState == 0 && tracker.getChannel() != null) {
                        tracker.getChannel().connect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            if (!DeviceUtils.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                return;
            }
            try {
                Context applicationContext = context.getApplicationContext();
                LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // One enabled provider, either GPS or network, is enough to send the event.
                boolean hasEnabledProvider = gps_enabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!hasEnabledProvider) {
                    return;
                }
                EventTracker.getTracker(EventIdRegistry.DEFAULT).trackCode(502, 3000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
