package com.maven.mavenflip;

import android.content.Context;
import android.content.SharedPreferences;

/** The reader's settings, kept in SharedPreferences: download only on Wi-Fi, one page in landscape (both off by default). */
public class AppConfig {

    private static final String PREFERENCES = "mavenflip_config";
    private static final String ONLY_WIFI = "onlyWifi";
    private static final String SINGLE_PAGE_LANDSCAPE = "singlePageLandscape";

    private final SharedPreferences preferences;

    public AppConfig(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isOnlyWifi() {
        return preferences.getBoolean(ONLY_WIFI, false);
    }

    public boolean isSinglePageLandscape() {
        return preferences.getBoolean(SINGLE_PAGE_LANDSCAPE, false);
    }
}
