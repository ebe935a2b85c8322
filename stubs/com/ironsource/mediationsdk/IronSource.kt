// Stand-in for the ironSource ad SDK, which is not rebuilt: it shows no ads and only lets the screen run.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {

    /**
     * Empty here; the ironSource SDK uses these calls to follow the activity's lifecycle.
     */
    fun onPause(activity: Activity) {}

    fun onResume(activity: Activity) {}
}
