/*
 * Receives callbacks from WeChat and passes them to the registered WechatProvider. Each incoming
 * intent goes to the provider's IWXAPI with this activity as the handler. The SDK then calls onReq
 * or onResp here, and the activity forwards the call and finishes itself.
 */
package top.brimetor.third.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import socials.SocialsManager
import socials.SocialsPlatform

open class WXEntryActivity : Activity(),  IWXAPIEventHandler {
    /**
     * Looked up from SocialsManager on each access; when no Wechat provider is registered, it is
     * null and intents are ignored.
     */
    val provider: WechatProvider?
        get() = SocialsManager.get(SocialsPlatform.Wechat) as WechatProvider?

    fun handleIntent(intent: Intent?) {
        provider?.handleIntent(this, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets handleIntent read the newest one through this.intent.
        setIntent(intent)
        handleIntent(this.intent)
    }

    override fun onReq(req: BaseReq?) {
        provider?.onReq(req)
        // Finishing after each callback keeps the activity from staying on screen.
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        provider?.dispatchResp(resp)
        finish()
    }
}
