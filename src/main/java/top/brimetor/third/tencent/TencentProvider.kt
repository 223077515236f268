/*
 * Implements the QQ provider on top of the Tencent SDK instance created in initApp. Login and
 * share each wrap the caller's callback in a listener, start the SDK call and keep the listener in
 * a field. onActivityResult later hands the returned data to that listener by request code and
 * clears the field, while release drops both listeners. Until initApp has run, through initialize
 * in the main process or through afterPrivacyAgreed, isAppAvailable is false, so login and share
 * fail at once.
 */
package top.brimetor.third.tencent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.core.AndroidContext
import app.config.ConfigStore
import com.tencent.tauth.Tencent
import socials.SocialsPlatform
import socialsdata.LoginResult
import socialsdata.ShareData
import socialsdata.ShareResult
import top.brimetor.base.socials.SocialsProvider
import tencentlistener.QqListener
import tencentlistener.QzoneListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class TencentProvider : SocialsProvider() {

    /**
     * Null until initApp runs; each initApp call replaces it with a fresh instance.
     */
    private var tencent: Tencent? = null
    /**
     * Pending login listener, kept only when the SDK accepted the request; it is cleared by
     * onActivityResult or release.
     */
    private var qqListener: QqListener? = null
    /**
     * Pending share listener, used for shares to both QQ and QZone.
     */
    private var qzoneListener: QzoneListener? = null

    override fun login(activity: Activity?, callback: (LoginResult) -> Unit) {
        val listener = QqListener(callback)
        // A missing activity, an uninstalled QQ or an uninitialized SDK completes the callback
        // right away with a null result.
        if (activity == null || !isAppAvailable(AndroidContext.getInstance())) {
            listener.onResult(null)
            return
        }
        // A null SDK yields -1, which takes the failure branch; only codes 0 and 1 leave the
        // listener waiting for an activity result.
        val code = tencent?.login(activity, "get_simple_userinfo", listener) ?: -1
        if (code == 0 || code == 1) {
            qqListener = listener
        } else {
            listener.onResult(null)
        }
    }

    override fun getPlatform(): SocialsPlatform {
        return SocialsPlatform.QQ
    }

    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        // Registration happens in whatever process this runs in, but the SDK instance is created
        // only in the main process.
        super.initialize(app, isMainProcess)
        if (isMainProcess) {
            initApp(app)
        }
    }

    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        responseCode: Int,
        data: Intent?
    ): Boolean {
        // Codes 11101 and 10102 go to the login listener, and 10103 and 10104 go to the share
        // listener. If no listener is pending for the code, the let block is skipped and false is
        // returned.
        when (requestCode) {
            11101, 10102 -> {
                qqListener?.let {
                    val r = Tencent.onActivityResultData(requestCode, responseCode, data, it)
                    // Cleared after dispatch, so each pending listener handles at most one result.
                    qqListener = null
                    return r
                }
            }
            10103, 10104 -> {
                qzoneListener?.let {
                    val r = Tencent.onActivityResultData(requestCode, responseCode, data, it)
                    qzoneListener = null
                    return r
                }
            }
        }
        return false
    }

    override fun isAppAvailable(app: AndroidContext): Boolean {
        return tencent?.isQQInstalled(app) ?: false
    }

    override fun afterPrivacyAgreed(app: AndroidContext) {
        // Creates the SDK instance once consent is given, whatever the process flag.
        initApp(app)
    }

    override fun getOrder(): Int {
        // Order 0 is lower than the push (100) and device (1000) values.
        return 0
    }

    override fun joinGroup(activity: Activity?, joinStr: String): Boolean {
        val intent = Intent()
        try {
            // joinStr is inserted unencoded as the final value of the embedded, already
            // percent-encoded link.
            intent.data =
                Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$joinStr")
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (activity ?: AndroidContext.getInstance()).startActivity(intent)
            return true
        } catch (e: Exception) {
        }
        // Reached when startActivity throws, for example when no app handles the link.
        return false
    }

    override fun release() {
        qqListener?.let {
            it.release()
            qqListener = null
        }
        qzoneListener?.let {
            it.release()
            qzoneListener = null
        }
    }

    fun initApp(context: AndroidContext) {
        val config = ConfigStore.getJson("tencent")
        // A missing config or key falls back to an empty id instead of failing.
        val appId = config?.optString("appId") ?: ""
        Tencent.setIsPermissionGranted(true)
        // The file provider authority is built from the package name, so com.example.app gives
        // com.example.app.fileprovider.
        tencent = Tencent.createInstance(appId, context, context.packageName + ".fileprovider")
    }

    override fun openApp(app: AndroidContext): Boolean {
        runCatching {
            // A null launch intent (QQ not installed) leaves the result false, and any exception
            // from starting it is swallowed.
            app.packageManager.getLaunchIntentForPackage("com.tencent.mobileqq")?.let {
                app.startActivity(it)
                return true
            }
        }
        return false
    }

    override fun share(
        activity: Activity?,
        data: ShareData,
        socialsPlatform: SocialsPlatform,
        callback: (ShareResult) -> Unit
    ) {
        // Runs on the main thread in a new MainScope, so this method returns before the share
        // starts and the callback arrives later through the listener.
        MainScope().launch(Dispatchers.Main) {
            // The local copy lets the null check below smart-cast it for shareToQQ.
            val tencent = tencent
            val listener = QzoneListener(callback)
            if (activity == null) {
                listener.onResult(null)
                return@launch
            }
            // The share fails if QQ is missing, the SDK is uninitialized, or the installed QQ
            // cannot share to the requested platform.
            if (!isAppAvailable(AndroidContext.getInstance()) || tencent == null ||
                (socialsPlatform == SocialsPlatform.QQ && !Tencent.isSupportShareToQQ(AndroidContext.getInstance()))
                || (socialsPlatform == SocialsPlatform.QZONE && !Tencent.isSupportPushToQZone(AndroidContext.getInstance()))
            ) {
                listener.onResult(null)
                return@launch
            }
            val params = Bundle()
            when (data.type) {
                // Types 0 and 2 build a link share, and the target URL defaults to a fixed site.
                0, 2 -> {
                    if (data.title.isNullOrBlank()) {
                        // This writes the fallback title into the caller's ShareData object.
                        data.title = data.content
                    }
                    params.putInt(
                        "req_type",
                        1
                    )
                    params.putString(
                        "title",
                        data.title
                    )
                    params.putString(
                        "summary",
                        data.summary
                    )
                    params.putString(
                        "targetUrl",
                        data.url ?: "https://www.website.example"
                    )
                    // An http-prefixed thumb becomes a remote image URL, and any other non-null
                    // value becomes a local path. With no thumb, getThumbPath supplies a local
                    // file if it returns one.
                    if (data.thumb?.startsWith("http") == true) {
                        params.putString(
                            "imageUrl",
                            data.thumb
                        )
                    } else if (data.thumb != null) {
                        params.putString(
                            "imageLocalUrl",
                            data.thumb
                        )
                    } else {
                        data.getThumbPath(AndroidContext.getInstance())?.let {
                            params.putString(
                                "imageLocalUrl",
                                it
                            )
                        }
                    }
                }
                1 -> {
                    // The image field gets the same remote, local or fallback choice as the thumb.
                    if (data.image?.startsWith("http") == true) {
                        params.putString(
                            "imageUrl",
                            data.image
                        )
                    } else if (data.image != null) {
                        params.putString(
                            "imageLocalUrl",
                            data.image
                        )
                    } else {
                        data.getImagePath(AndroidContext.getInstance())?.let {
                            params.putString(
                                "imageLocalUrl", it
                            )
                        }
                    }
                    params.putInt(
                        "req_type",
                        5
                    )
                }
            }
            // Any other type leaves the bundle empty, so the share fails without calling the SDK;
            // for example, type 3 goes straight to onResult(null).
            if (!params.isEmpty) {
                // cflag is 1 for QZone and 2 for any other platform, including QQ.
                if (socialsPlatform == SocialsPlatform.QZONE) {
                    params.putInt(
                        "cflag",
                        1
                    )
                } else {
                    params.putInt(
                        "cflag",
                        2
                    )
                }
                tencent.shareToQQ(activity, params, listener)
                // Stored after the call so that onActivityResult can route the result; it replaces
                // any earlier pending share listener.
                qzoneListener = listener
            } else {
                listener.onResult(null)
            }
        }
    }

    override fun openChat(activity: Activity?, chatStr: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW)
        // chatStr is inserted unencoded as the uin query value.
        intent.data =
            Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$chatStr")
        try {
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (activity ?: AndroidContext.getInstance()).startActivity(intent)
            return true
        } catch (e: Exception) {
        }
        return false
    }

}
