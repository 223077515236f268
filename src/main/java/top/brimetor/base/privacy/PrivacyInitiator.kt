/*
 * Defines the contract for components run around privacy consent: a per-process filter, an
 * initialization step, a consent callback and an ordering value. By default the filter accepts
 * every process.
 */
package top.brimetor.base.privacy

import android.content.pm.PackageManager
import app.core.AndroidContext

/**
 * 隐私协议同意后的组件。
 */
interface PrivacyInitiator {

    /**
     * 处理进程问题
     */
    fun shouldInitInProcess(process: String, isMainProcess: Boolean): Boolean {
        return true
    }

    /**
     * 同意隐私协议后的初始化需要
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun initialize(app: AndroidContext, isMainProcess: Boolean)

    /**
     * 同意隐私协议后的回调
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun afterPrivacyAgreed(app: AndroidContext)

    /**
     * 同意协议后执行时的顺序
     */
    fun getOrder(): Int
}
