package socials

import top.brimetor.base.socials.SocialsProvider

/** The socials providers, by the platform they registered for. */
object SocialsManager {
    val providers = mutableMapOf<SocialsPlatform, SocialsProvider>()

    fun register(platform: SocialsPlatform, provider: SocialsProvider) {
        providers[platform] = provider
    }

    fun get(platform: SocialsPlatform): SocialsProvider? = providers[platform]
}
