/*
 * Plants Timber's debug tree at startup, so Timber calls such as the analytics events reach
 * Logcat.
 */
package com.hb.gc.app

import android.app.Application
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
    }
}
