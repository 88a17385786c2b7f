package com.facebook;

import android.content.Context;

/**
 * Plain stand-in for com.facebook.FacebookSdk (facebook-android-sdk). The real SDK contacts
 * Facebook's servers when it starts, and no run of this app may reach another host, so this
 * build keeps only what the app calls: sdkInitialize stores the application context, and
 * getApplicationContext returns it.
 */
public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Like the real SDK, this fails when sdkInitialize was not called first. */
    public static Context getApplicationContext() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return context;
    }
}
