/*
 * Keeps one locale for the whole app, taken from the system default, and applies it to resources.
 * wrapContext returns a new context that carries that locale and leaves the original untouched,
 * while refresh and setup change the configuration of the given context's own resources in place.
 */
package com.raltenia.wmf.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * No screen chooses a language: the app keeps the system locale found at start-up and applies
 * it to every context.
 */
public class LanguageHelper {
    /**
     * Set once when the class loads; initialize and nothing else shown replaces it.
     */
    private static Locale appLocale = Locale.getDefault();

    public static void initialize(Context base) {
        // The base argument is unused, and the locale is simply read again from the current
        // default.
        appLocale = Locale.getDefault();
    }

    public static Context wrapContext(Context context) {
        // Copy the configuration so that setting the locale does not change the original context's
        // configuration object.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(appLocale);
        return context.createConfigurationContext(config);
    }

    public static void refresh(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Unlike wrapContext, this edits the resources' live configuration and pushes it back
        // through updateConfiguration.
        config.setLocale(appLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void setup(Application application) {
        refresh(application);
    }
}
