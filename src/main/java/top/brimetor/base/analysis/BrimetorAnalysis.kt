/*
 * Records analytics events as strings into a DataReporter queue stored on disk, and uploads
 * batches of them by HTTP POST. initialize creates the reporter in a directory under filesDir,
 * reads its limits and the report URL from the brimetor config, starts it, and then registers the
 * provider through the base class. The reporter is given this object as its IReport, and upload
 * tells it whether each batch key succeeded or failed. Privacy consent gates both the lifecycle
 * wakeups and the upload itself.
 */
package top.brimetor.base.analysis

import android.util.Base64
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.AndroidContext
import app.config.ConfigStore
import app.deviceinfo.DeviceInfoStore
import com.iget.datareporter.DataReporter
import com.iget.datareporter.IReport
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BrimetorAnalysis : AnalysisProvider(), IReport,
    LifecycleEventObserver {

    private var dataReporter: DataReporter? = null

    /**
     * Built on the first upload, so no client exists if nothing is ever sent; only the connect
     * timeout is set, to 3 seconds.
     */
    private val clientLazy = lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Set from initialize's argument and switched on by afterPrivacyAgreed; read by onStateChanged
     * and upload.
     */
    private var privacyAgreed = false

    private val TAG = "BrimetorAnalysis"
    override fun getChannelName(): String {
        return "brimetor"
    }

    // Only the main process reports events.
    override fun shouldInitInProcess(processName: String, isMainProcess: Boolean): Boolean =
        isMainProcess

    /**
     * Decides whether upload sends plain JSON (true) or AES-encrypted Base64 text (false).
     */
    private var debugMode = false
    override fun initialize(app: AndroidContext, agreed: Boolean) {
        privacyAgreed = agreed
        // Returning here still keeps privacyAgreed, but no reporter exists, so every later
        // dataReporter call does nothing through the null-safe calls.
        if (!AndroidContext.holder.isReady()) return
        // Any exception silently skips the remaining steps; if it is thrown before
        // super.initialize, the provider is never registered with AnalysesHelper.
        runCatching {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            val identity = app.packageName
            val reportDir = File(app.filesDir,"ce-analysis").apply { mkdirs() }
            dataReporter = DataReporter.makeDataReporter(
                identity,
                reportDir.absolutePath,
                app.packageName,
                this
            )
            val json = ConfigStore.getJson("brimetor") ?: JSONObject()
            debugMode = json.optBoolean("debug", ConfigStore.isDebugDefault())
            // With the empty default, upload skips every batch when no report_url is configured.
            reportUrl = json.optString("report_url", "")
            dataReporter?.apply {
                // 埋点过期时间
                setExpiredTime(json.optLong("expired_time", 30L * 24 * 60 * 60))
                // 限制每次上报条数，默认50条
                setReportCount(json.optInt("report_count", 50))
                // 设置上报间隔时间
                setReportingInterval(json.optLong("report_interval", 1000))
                // 数据缓存文件大小
                setFileMaxSize(json.optInt("file_maxsize", 1024 * 1024))
                // 上报池无待上报数据后，下次重试时间间隔
                setRetryInterval(json.optLong("report_retry_interval", 3))
                start()
            }
            // Registration comes last, so it happens only after the reporter was set up and
            // started without throwing.
            super.initialize(app, agreed)
        }
    }

    override fun afterPrivacyAgreed(app: AndroidContext) {
        privacyAgreed = true
        // Calls reaWaken as soon as consent is given, the same call made on foreground and
        // background transitions.
        dataReporter?.reaWaken()
    }


    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!privacyAgreed) {
            return
        }

        // Only ON_START and ON_STOP reach the reaWaken call below; every other event returns
        // early.
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                Log.e(TAG, "应用进入后台,开始上报数据")
            }

            Lifecycle.Event.ON_START -> {
                Log.e(TAG, "应用进入前台,开始上报数据")
            }

            else -> {
                return
            }
        }
        dataReporter?.reaWaken()
    }

    override fun recordEvent(app: AndroidContext, event: String, argument: Map<String, String>?) {
        // Each entry becomes key::value and entries are joined by &&; e.g. {a=1, b=2} gives
        // a::1&&b::2, and a null map gives an empty string.
        val jsonMap = argument?.entries?.map { entry ->
            "${entry.key}::${entry.value}"
        }?.joinToString("&&") ?: ""
        // The record format is event__millis__pairs, e.g. click__<millis>__a::1, pushed as bytes
        // in the platform default charset.
        dataReporter?.push("${event}__${System.currentTimeMillis()}__${jsonMap}".toByteArray())
    }

    override fun recordException(app: AndroidContext, exception: String) {
        // Base64.DEFAULT wraps long output with newlines, so the reason value can contain line
        // breaks.
        val reason = Base64.encodeToString(exception.toByteArray(), Base64.DEFAULT)
        recordEvent(app, "exception", mapOf(Pair("reason", reason)))
    }

    private val keyBytes: ByteArray = "PLACEHOLDER_KEY!".toByteArray()
    /**
     * Both the key and the IV are taken from the first 16 bytes of keyBytes, so keyBytes needs at
     * least 16 bytes.
     */
    private val secretKey = SecretKeySpec(keyBytes, 0, 16, "AES")
    private val ivSpec = IvParameterSpec(keyBytes, 0, 16)

    private fun String.aesEncrypt(): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val encrypted = cipher.doFinal(this.toByteArray())
        // Encoded with DEFAULT flags, so the request body can contain line breaks.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    private fun getHttpClient(): OkHttpClient = clientLazy.value

    private var reportUrl: String = ""

    /**
     * Posts the pending events to the configured `report_url`, encrypted unless in debug mode.
     * Uploads are skipped when no report URL is configured or privacy was not agreed.
     */
    override fun upload(key: Long, data: Array<out ByteArray>?) {
        val logMessage: String
        // Checks run in order: blank URL, then missing consent, then null data; these cases only
        // log and call neither uploadSucess nor uploadFailed for the key.
        if (reportUrl.isBlank()) {
            logMessage = "上报地址不可用"
        } else if (!privacyAgreed) {
            logMessage = "用户未同意隐私，不上报事件"
        } else if (data != null) {
            val json = JSONObject()
            val datas = JSONArray()
            data.forEach {
                // Each payload is decoded with the platform default charset and added as one
                // string in the datas array.
                datas.put(String(it))
            }
            json.put("datas", datas)
            var postInfo = json.toString(0)


            if (!debugMode) {
                postInfo = postInfo.aesEncrypt()
            }

            Log.e(TAG, "开始上报数据")
            val result = runCatching {
                val response = getHttpClient().newCall(Request.Builder().url(
                    reportUrl.toHttpUrl().newBuilder().apply {
                        // Every device info entry is added as a query parameter, with its value
                        // converted by toString.
                        DeviceInfoStore.snapshot()
                            .forEach { (key, value) ->
                                this.addQueryParameter(key, value.toString())
                            }
                    }.build()
                ).post(postInfo.toRequestBody("application/json;charset=UTF-8".toMediaType())).build()).execute()
                // isSuccessful covers codes 200 to 299; any other code marks the batch as failed.
                if (response.isSuccessful) {
                    dataReporter?.uploadSucess(key)
                } else {
                    dataReporter?.uploadFailed(key)
                }
                response.close()
            }
            // Exceptions from parsing the URL, building the request or the network call also mark
            // the batch as failed.
            if (result.exceptionOrNull() != null) {
                dataReporter?.uploadFailed(key)
            }
            // Returns so that the log line below is written only for the skipped cases.
            return
        } else {
            logMessage = "事件数据为空？"
        }
        Log.e(TAG, logMessage)
    }
}
