/*
 * Logs each analytics event and its value through Timber, tagged Analytics.
 */
package analytics

import timber.log.Timber

object AnalyticsLogger {

    fun logEvent(event: String, value: String) {
        Timber.tag("Analytics").i("%s: %s", event, value)
    }
}
