/*
 * Sends each analytics event and exception to every provider registered in AnalysesHelper, with
 * the application as context.
 */
package app.analytics

import analyses.AnalysesHelper
import app.core.AndroidContext

/** Hands events and exceptions to every registered analysis provider. */
object AnalyticsHandler {

    fun logEvent(ev: String, argument: Map<String, Any>?) {
        // Each argument value is turned into its string form. A null map stays null.
        val values = argument?.mapValues { "${it.value}" }
        AnalysesHelper.providers.values.forEach { it.recordEvent(AndroidContext.application, ev, values) }
    }

    fun logException(text: String) {
        AnalysesHelper.providers.values.forEach { it.recordException(AndroidContext.application, text) }
    }
}
