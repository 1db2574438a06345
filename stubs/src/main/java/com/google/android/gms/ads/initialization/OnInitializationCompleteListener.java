// Stand-in for Google Mobile Ads (com.google.android.gms.ads): only the members the SDK calls.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
