package top.brimetor.base.analysis

import analyses.AnalysesHelper
import app.core.AndroidContext
import top.brimetor.base.privacy.PrivacyInitiator

/**
 * Base privacy initiator for the analysis SDKs.
 *
 * Implementations of [AnalysisProvider] register themselves into [AnalysesHelper]
 * under their [getChannelName] when initialized. By default [getOrder] is 100.
 */
abstract class AnalysisProvider : PrivacyInitiator {

    override fun getOrder(): Int = 100

    abstract fun getChannelName(): String

    override fun initialize(app: AndroidContext, agreed: Boolean) {
        AnalysesHelper.register(getChannelName(), this)
    }

    abstract fun recordEvent(app: AndroidContext, event: String, argument: Map<String, String>?)

    abstract fun recordException(app: AndroidContext, exception: String)
}
