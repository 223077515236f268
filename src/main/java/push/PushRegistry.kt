package push

import top.brimetor.base.push.PushProvider

/** The push providers, by provider name. */
object PushRegistry {
    val providers = mutableMapOf<String, PushProvider>()

    fun register(provider: PushProvider) {
        providers[provider.getProviderName()] = provider
    }
}
