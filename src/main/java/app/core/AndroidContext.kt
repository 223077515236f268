package app.core

import android.app.Application
import android.content.Context
import app.config.ConfigStore
import app.privacy.PrivacyManager
import com.tencent.mmkv.MMKV
import top.brimetor.base.analysis.BrimetorAnalysis
import top.brimetor.base.device.DevicePrivacyInitiator
import top.brimetor.base.privacy.PrivacyInitiator
import top.brimetor.third.tencent.TencentProvider
import top.brimetor.third.umeng.UmengAnalysisProvider
import top.brimetor.third.wechat.WechatProvider

/**
 * The application. onCreate sets up what needs a context and, when the user agreed to the privacy
 * terms before, has [PrivacyManager] start the privacy initiators.
 */
class AndroidContext : Application() {

    /** The components that start once the privacy terms are agreed. */
    val initiators: List<PrivacyInitiator> = listOf(
        TencentProvider(),
        WechatProvider(),
        BrimetorAnalysis(),
        UmengAnalysisProvider(),
        DevicePrivacyInitiator()
    )

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        ConfigStore.load(this)
        Holder.ready = true
        if (PrivacyManager.isAgreed()) {
            PrivacyManager.initialize(this)
        }
    }

    object Holder {
        internal var ready = false

        fun getContext(): Context = application

        /** True once the application's onCreate ran. */
        fun isReady(): Boolean = ready
    }

    companion object {
        lateinit var application: AndroidContext

        val holder = Holder

        @JvmStatic
        fun getInstance(): AndroidContext = application
    }
}
