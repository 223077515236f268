/*
 * Sets up Umeng analytics and forwards events and error reports to it. Setup has two stages: a
 * pre-init with the app key and channel, then a full init that also passes the push key. The key
 * settings come from the "umeng" entry in ConfigStore, or from an empty object when that entry is
 * missing. In the main process, initialize runs the full init at once through afterPrivacyAgreed.
 * recordEvent drops events until the full init has set the initialized flag.
 */
package top.brimetor.third.umeng

import android.util.Log
import app.config.ConfigStore
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import app.core.AndroidContext
import app.core.Logger
import app.deviceinfo.getChannelId
import org.json.JSONObject
import top.brimetor.base.analysis.AnalysisProvider

class UmengAnalysisProvider :  AnalysisProvider() {

    /**
     * Set only after UMConfigure.init returns; recordEvent checks it, recordException does not.
     */
    private var initialized = false
    /**
     * Filled in initialize, so calling afterPrivacyAgreed first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config : JSONObject

    override fun initialize(app: AndroidContext, isMainProcess: Boolean) {
        super.initialize(app, isMainProcess)
        config = ConfigStore.getJson("umeng")?: JSONObject()
        val isXiaomi = app.applicationContext.getChannelId() == "xiaomi"

        // Every channel except xiaomi pre-initializes in whatever process runs initialize.
        if (!isXiaomi) {
            Logger.debug(getChannelName(), "pre init with config $config")
            UMConfigure.preInit(app, config.optString("appKey"),  app.getChannelId())
        }

        if (isMainProcess) {
            // the xiaomi channel pre-initializes only in the main process
            if (isXiaomi) {
                Logger.debug(getChannelName(), "pre init with config $config")
                UMConfigure.preInit(app, config.optString("appKey"),  app.getChannelId())
            }
            // The main process goes straight from pre-init to full init.
            afterPrivacyAgreed(app)
        }
    }

    override fun afterPrivacyAgreed(app: AndroidContext) {
        Logger.debug(getChannelName(), "privacy agree init")
        // optString yields an empty string for a missing key, so a missing appKey or pushKey still
        // reaches UMConfigure.init.
        UMConfigure.init(app, config.optString("appKey"),  app.getChannelId(), UMConfigure.DEVICE_TYPE_PHONE, config.optString("pushKey"))
        initialized = true
    }

    /**
     * Only the main process takes this provider.
     */
    override fun shouldInitInProcess(processName: String, isMainProcess: Boolean): Boolean {
        return isMainProcess
    }

    override fun getChannelName(): String = "umeng"
    override fun recordEvent(app: AndroidContext, eventId: String, paramMap: Map<String, String>?) {
        // Events sent before the full init are logged and discarded, not queued.
        if (!initialized) {
            Log.i(eventId, "ignore on event while UMConfigure not init yet")
            return
        }
        // A null map takes the plain onEvent path, while an empty map still goes through
        // onEventObject.
        if (paramMap == null) {
            MobclickAgent.onEvent(app, eventId)
        }else{
            MobclickAgent.onEventObject(app, eventId, paramMap)
        }
    }

    override fun recordException(app: AndroidContext, message: String) {
        MobclickAgent.reportError(app, message)
    }
}
