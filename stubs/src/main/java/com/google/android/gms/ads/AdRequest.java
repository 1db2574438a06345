// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    AdRequest() {
    }

    /** True when MobileAds has been given a request configuration listing test device ids. */
    public boolean isTestDevice(Context context) {
        RequestConfiguration config = MobileAds.requestConfiguration;
        // Any configured id counts; the SDK checks only this device's id.
        return config != null && !config.testDeviceIds.isEmpty();
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
