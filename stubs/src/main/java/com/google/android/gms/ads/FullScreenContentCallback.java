// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
