package com.transsion.game.analytics;

import android.app.Application;

import analytics.event.EventBuilder;
import app.athena.AnalyticsSdk;

/**
 * The game's own events, tracked and uploaded by the analytics engine under the SDK's app id.
 */
public class GameAnalytics {

    public static final int APP_ID = 3622;

    public static void init(Builder builder) {
        // Registers the SDK under APP_ID. tracker looks the instance up under that same id.
        AnalyticsSdk.init(builder.application, null, APP_ID, false, false);
    }

    /**
     * Tracks an event named name carrying type and value.
     */
    public static void tracker(String type, String name, String value) {
        // type and value are stored as string properties, and name becomes the event name.
        EventBuilder data = new EventBuilder().putString("type", type, 0).putString("value", value, 0);
        AnalyticsSdk.getInstance(APP_ID).trackEvent(name, data, APP_ID);
    }

    public static class Builder {
        public final Application application;

        public Builder(Application application) {
            this.application = application;
        }
    }
}
