package com.transsion.core;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's one holder of the application context; every init path sets it.
 */
public final class CoreUtil {

    /**
     * Volatile, so a context set on one thread is visible to readers on others.
     */
    public static volatile Context context;

    public static void init(Context ctx) {
        // Only the application context is kept, so a passed activity is not held. ctx must not be
        // null.
        context = ctx.getApplicationContext();
    }

    public static void setActivity(Activity activity) {
        init(activity);
    }

    public static boolean isAvailable() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }
}
