/*
 * Installs MultiDex as the base context attaches, early, so secondary dex classes load before
 * Application.onCreate runs.
 */
package com.lormetix.coincollectionmanager;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class CcmApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(getBaseContext());
    }
}
