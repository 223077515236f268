package tencentlistener

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * The QQ SDK's listener of one request: the callback gets the first answer, and later ones are
 * ignored.
 */
abstract class TencentListener<T>(private val callback: (T) -> Unit) : IUiListener {
    private var answered = false

    /** Answers result, or failure when it is null. */
    fun onResult(result: T?) {
        if (!answered) {
            answered = true
            callback(result ?: failed())
        }
    }

    /** Answers cancelled, unless an answer came already. */
    fun release() = onResult(cancelled())

    override fun onComplete(response: Any?) = onResult(completed(response))

    override fun onError(error: UiError?) = onResult(failed())

    override fun onCancel() = onResult(cancelled())

    abstract fun completed(response: Any?): T

    abstract fun cancelled(): T

    abstract fun failed(): T
}
