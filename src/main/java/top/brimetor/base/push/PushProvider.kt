/*
 * Base for push components; initialization only registers the instance with PushRegistry and
 * reports order 100. Subclasses supply their tag name and afterPrivacyAgreed.
 */
package top.brimetor.base.push

import app.core.AndroidContext
import push.PushRegistry
import top.brimetor.base.privacy.PrivacyInitiator

/**
 * 隐私协议同意后的组件。
 */
abstract class PushProvider : PrivacyInitiator {
    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        PushRegistry.register(this)
    }

    /**
     * 指定 push 对应的 tag
     */
    abstract fun getProviderName(): String

    override fun getOrder(): Int {
        return 100
    }

}
