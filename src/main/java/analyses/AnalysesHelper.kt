package analyses

import top.brimetor.base.analysis.AnalysisProvider

/** The analysis providers, by channel name. */
object AnalysesHelper {
    val providers = mutableMapOf<String, AnalysisProvider>()

    fun register(channelName: String, provider: AnalysisProvider) {
        providers[channelName] = provider
    }
}
