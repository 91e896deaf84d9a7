/*
 * Sets up the app's language handling at process start through LanguageHelper, keeps it current on
 * configuration changes, and logs lifecycle events.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.raltenia.wmf.utils.LanguageHelper;
import com.raltenia.wmf.utils.LogUtils;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        LanguageHelper.initialize(base);
        super.attachBaseContext(LanguageHelper.wrapContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // refresh runs after super has applied the new configuration.
        super.onConfigurationChanged(newConfig);
        LanguageHelper.refresh(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.logDebug("Application onCreate");

        LanguageHelper.setup(this);
    }

    @Override
    public void onLowMemory() {
        LogUtils.logDebug("Application onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        LogUtils.logDebug("Application onTerminate");
        super.onTerminate();
    }
}
