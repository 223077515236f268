/*
 * Runs WeChat login, payment and sharing through the WeChat open SDK. Each operation checks the
 * IWXAPI, sends a request and, only when sending succeeds, stores the caller's callback. The
 * result arrives later through WXEntryActivity: handleIntent leads to dispatchResp, which picks a
 * handle*Resp method. That method invokes the stored callback once and clears it. Each kind of
 * operation keeps only one pending callback, so a second request sent before the first reply
 * replaces the first callback. Result codes are 0 for success, -2 for cancel and -3 for failure.
 * release settles any callbacks still waiting as cancelled.
 */
package top.brimetor.third.wechat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import app.config.ConfigStore
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.core.AndroidContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import socials.SocialsPlatform
import socialsdata.LoginResult
import socialsdata.PayResult
import socialsdata.ShareData
import socialsdata.ShareResult
import top.brimetor.base.socials.SocialsProvider

class WechatProvider : SocialsProvider(){

    /**
     * Stays null until registerWx runs; every operation checks it first.
     */
    private var api: IWXAPI? = null
    private var refreshReceiver: BroadcastReceiver? = null
    /**
     * Holds the callback of the one login waiting for a reply; it is cleared once that reply is
     * handled.
     */
    private var authCallback: ((LoginResult) -> Unit)? = null
    private var payCallback: ((PayResult) -> Unit)? = null
    private var shareCallback: ((ShareResult) -> Unit)? = null

    private lateinit var app : AndroidContext
    override fun getPlatform(): SocialsPlatform = SocialsPlatform.Wechat


    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        super.initialize(app, isMainProcess)
        this.app = app
        // In other processes the api is created only when afterPrivacyAgreed calls registerWx.
        if (isMainProcess) {
            registerWx(app)
        }
    }


    override fun isAppAvailable(app: AndroidContext): Boolean {
        // Reports false while no api exists.
        return api?.isWXAppInstalled?: false
    }

    override fun afterPrivacyAgreed(app: AndroidContext) {
        registerWx(app)
    }

    override fun login(activity: Activity?, callback: (LoginResult) -> Unit) {
        if (api == null || !isAppAvailable(app)) {
            callback(LoginResult(false, -3, message = "授权失败"))
            return
        }
        val req = SendAuth.Req().apply{
            scope = "snsapi_userinfo"
        }
        // A send that fails reports the failure at once and stores no callback.
        if (!(api?.sendReq(req)?: false)) {
            callback(LoginResult(false, -3, message = "授权失败"))
            return
        }
        // Stored only after a successful send, so the callback waits only for a request WeChat
        // actually received.
        authCallback = callback
    }

    override fun openApp(app: AndroidContext): Boolean {
        return  api?.openWXApp() ?: false
    }

    override fun pay(context: Activity?, payString: String, callback: (PayResult) -> Unit) {
        // Malformed JSON becomes null and falls into the incomplete-parameters branch below.
        val data = runCatching {
            JSONObject(payString)
        }.getOrNull()

        // Only appid and sign are required. For example, {"appid":"a","sign":"s"} passes, and the
        // other PayReq fields become empty strings.
        if (api == null || context == null || !isAppAvailable(app) || data == null || !data.has("appid") || !data.has("sign")) {
            callback(PayResult(false, -3, message = "参数不完整"))
            return
        }
        val req = PayReq().apply {
            this.appId = data.optString("appid") ?:""
            this.partnerId = data.optString("partnerid") ?: ""
            this.prepayId = data.optString("prepayid") ?: ""
            this.nonceStr = data.optString("noncestr") ?: ""
            this.timeStamp = data.optString("timestamp") ?: ""
            this.packageValue = data.optString("package") ?: ""
            this.sign = data.optString("sign") ?: ""
        }
        if (!(api?.sendReq(req)?: false)) {
            callback(PayResult(false, -3, message = "发起支付失败"))
            return
        }
        payCallback = callback
    }

    override fun share(
        context: Activity?,
        data: ShareData,
        socialsPlatform: SocialsPlatform,
        callback: (ShareResult) -> Unit
    ) {
        // share returns before any result. The checks, the image loading and the send all run
        // later on the main thread.
        MainScope().launch(Dispatchers.Main) {
            if (api == null || !isAppAvailable(app)) {
                callback(ShareResult(false, -3, message = "分享失败"))
                return@launch
            }

            val req = SendMessageToWX.Req()
            // WechatCircle posts to the timeline; any other platform sends to a chat session.
            req.scene = if(socialsPlatform == SocialsPlatform.WechatCircle)
                SendMessageToWX.Req.WXSceneTimeline
            else
                SendMessageToWX.Req.WXSceneSession

            // type 0: text, 1: image, 2: web page
            req.message = when(data.type) {
                0 -> {
                    WXTextObject().apply {
                        text = data.text ?: ""
                    }.let {
                        WXMediaMessage().apply {
                            mediaObject = it
                            description = data.description ?: ""
                        }
                    }

                }
                1 -> {
                    val bmp = data.loadImage()
                    val wxImageObject = WXImageObject(bmp)
                    WXMediaMessage().apply {
                        mediaObject = wxImageObject
                        title = data.title ?: ""
                        description = data.description ?: ""
                        setThumbImage(data.loadThumb())
                    }
                }
                2 -> {
                    val wxWebpageObject = WXWebpageObject().apply {
                        webpageUrl = data.url ?: ""
                    }
                    WXMediaMessage(wxWebpageObject).apply {
                        title = data.title ?: ""
                        description = data.description ?: ""
                        setThumbImage(data.loadThumb())
                    }
                }
                else -> null
            }
            // An unknown type is reported without sending anything to WeChat.
            if (req.message == null) {
                callback(ShareResult(false, -3, message = "不支持的消息类型"))
            } else if (api?.sendReq(req) ?: false) {
                shareCallback = callback
            } else {
                callback(ShareResult(false, -3, message = "分享失败"))
            }
        }
    }

    /**
     * The caller becomes the event handler, so the SDK reports back to the caller's onReq or
     * onResp.
     */
    fun handleIntent(eventHandler: IWXAPIEventHandler, intent: Intent?) {
        api?.handleIntent(intent, eventHandler)
    }

    fun onReq(req: BaseReq?) {
    }

    /**
     * Response types other than these three are ignored, and any pending callback stays stored.
     */
    fun dispatchResp(resp: BaseResp?) {
        if (resp == null) {
            return;
        }
        when (resp) {
            is SendAuth.Resp -> handleAuthResp(resp)
            is PayResp -> handlePayResp(resp)
            is SendMessageToWX.Resp -> handleShareResp(resp)
        }
    }

    /**
     * A null response is treated as a cancel (-2); release uses this path to settle a pending
     * login.
     */
    fun handleAuthResp(resp : SendAuth.Resp?) {
        if (resp == null) {
            authCallback?.invoke(LoginResult(false, errorCode =  -2, message = "授权取消"))
        }else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            authCallback?.invoke(LoginResult(true, errorCode = 0, token =  resp.code, message = "授权成功"))
        }else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            authCallback?.invoke(LoginResult(false, errorCode = -2, message = "授权取消"))
        }else {
            authCallback?.invoke(LoginResult(false, errorCode = -3, message = "授权失败"))
        }
        // Clearing the callback means a later duplicate reply invokes nothing.
        authCallback = null
    }

    fun handlePayResp(resp : PayResp?) {
        if (resp == null) {
            payCallback?.invoke(PayResult(false, -2, message = "取消支付"))
        }else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // On every non-null reply, the caller receives the prepay id, return key and extra
            // data together with the raw errCode as a string.
            val extData = mapOf<String, Any>("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)
            payCallback?.invoke(PayResult(true, 0, "支付成功", resp.errCode.toString(), extData))
        }else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            val extData = mapOf<String, Any>("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)
            payCallback?.invoke(PayResult(false, -2, "支付取消", resp.errCode.toString(), extData))
        }else {
            val extData = mapOf<String, Any>("prepayId" to resp.prepayId, "returnKey" to resp.returnKey, "extData" to resp.extData)
            payCallback?.invoke(PayResult(false, -3, "支付失败", resp.errCode.toString(), extData))
        }
        payCallback = null
    }

    fun handleShareResp(resp : SendMessageToWX.Resp?) {
        // Unlike login and payment, sharing has no user-cancel branch: any errCode other than
        // ERR_OK gives -3.
        if (resp == null) {
            shareCallback?.invoke(ShareResult(false, -2, message = "分享取消"))
        }else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            shareCallback?.invoke(ShareResult(true, 0, message = "分享成功"))
        }else {
            shareCallback?.invoke(ShareResult(false, -3, message = "分享失败"))
        }
        shareCallback = null
    }

    /**
     * Runs from initialize in the main process and again from afterPrivacyAgreed. Each call
     * creates a new IWXAPI and replaces the previous receiver, and only the newest api is kept.
     */
    fun registerWx(app : AndroidContext) {
        val config = ConfigStore.getJson("wechat")?: JSONObject()
        val appId = config.optString("appId")?: ""
        // A new IWXAPI is created and registered with the configured appId; an empty appId is used
        // when the config lacks one.
        val api = WXAPIFactory.createWXAPI(app, appId)
        api.registerApp(appId)
        // re-register the app whenever WeChat asks for a refresh
        refreshReceiver?.let { app.unregisterReceiver(it) }
        refreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The receiver holds this call's api, so a refresh re-registers the same instance
                // that is stored below.
                api.registerApp(appId)
            }
        }
        // WeChat sends the refresh from its own process, so the receiver is exported.
        ContextCompat.registerReceiver(app, refreshReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), ContextCompat.RECEIVER_EXPORTED)
        // Assigned last, after the refresh receiver is registered, which replaces any earlier api.
        this.api = api
    }

    override fun getOrder(): Int = 0

    /**
     * Each pending operation is completed as cancelled (-2) so its caller is not left waiting; the
     * handlers also clear the callbacks.
     */
    override fun release() {
        if (payCallback != null) {
            handlePayResp(null)
        }

        if (authCallback != null) {
            handleAuthResp(null)
        }

        if (shareCallback != null) {
            handleShareResp(null)
        }
    }

}
