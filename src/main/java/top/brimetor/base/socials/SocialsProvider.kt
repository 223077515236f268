/*
 * Base class for third-party social platform providers. Initialization registers the instance with
 * SocialsManager under its getPlatform value, and runs only in the main process. Each capability
 * (login, pay, share, app checks, group and chat links) has a default that reports failure, so a
 * subclass overrides only what its platform supports. Callback defaults invoke the callback at
 * once with a failed result, and Boolean defaults return false.
 */
package top.brimetor.base.socials

import android.app.Activity
import android.content.Intent
import app.core.AndroidContext
import socials.SocialsManager
import socials.SocialsPlatform
import socialsdata.LoginResult
import socialsdata.PayResult
import socialsdata.ShareData
import socialsdata.ShareResult
import top.brimetor.base.privacy.PrivacyInitiator

abstract class SocialsProvider : PrivacyInitiator {

    /**
     * 三方登录
     */
    open fun login(activity: Activity?, callback: (LoginResult) -> Unit) {
        callback(LoginResult.failed())
    }

    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        // getPlatform is called at registration time, so a subclass must return its platform
        // before its own setup runs.
        SocialsManager.register(getPlatform(), this)
    }

    open fun onActivityResult(
        activity: Activity?, requestCode: Int, responseCode: Int, data: Intent?
    ): Boolean {
        return false
    }

    open fun isAppAvailable(app: AndroidContext): Boolean {
        return false
    }

    override fun shouldInitInProcess(process: String, isMainProcess: Boolean): Boolean {
        // Overrides the interface default, so social providers are skipped outside the main
        // process.
        return isMainProcess
    }

    /**
     * QQ群
     */
    open fun joinGroup(activity: Activity?, joinStr: String): Boolean {
        return false
    }

    abstract fun getPlatform(): SocialsPlatform

    /**
     * 关闭 listener
     */
    open fun release() {

    }

    open fun pay(activity: Activity?, payString: String, callback: (PayResult) -> Unit) {
        callback(PayResult.failed())
    }

    /**
     * 打开三方应用
     */
    open fun openApp(app: AndroidContext): Boolean {
        return false
    }

    /**
     * 分享
     */
    open fun share(
        activity: Activity?,
        data: ShareData,
        socialsPlatform: SocialsPlatform,
        callback: (ShareResult) -> Unit
    ) {
        callback(ShareResult.failed())
    }

    /**
     * 打开聊天窗口
     */
    open fun openChat(activity: Activity?, chatStr: String): Boolean {
        return false
    }
}
