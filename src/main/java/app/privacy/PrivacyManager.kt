package app.privacy

import android.app.Application
import android.content.Context
import app.core.AndroidContext
import top.brimetor.base.privacy.PrivacyInitiator

/**
 * The user's consent to the privacy terms, and the start of the privacy initiators that it allows.
 */
object PrivacyManager {

    private fun prefs() = AndroidContext.application.getSharedPreferences("privacy", Context.MODE_PRIVATE)

    fun isAgreed(): Boolean = prefs().getBoolean("agreed", false)

    /** Keeps the consent; the first time, each initiator is initialized and told of the consent. */
    fun agree() {
        if (isAgreed()) {
            return
        }
        prefs().edit().putBoolean("agreed", true).commit()
        val app = AndroidContext.application
        val isMainProcess = isMainProcess(app)
        initiators(app).forEach {
            it.initialize(app, isMainProcess)
            it.afterPrivacyAgreed(app)
        }
    }

    /** At a start with consent given before: the initiators are initialized only. */
    fun initialize(app: AndroidContext) {
        val isMainProcess = isMainProcess(app)
        initiators(app).forEach { it.initialize(app, isMainProcess) }
    }

    private fun processName(app: AndroidContext): String = Application.getProcessName() ?: app.packageName

    private fun isMainProcess(app: AndroidContext): Boolean = processName(app) == app.packageName

    /** The initiators that run in this process, in ascending order. */
    fun initiators(app: AndroidContext): List<PrivacyInitiator> {
        val processName = processName(app)
        return app.initiators
            .filter { it.shouldInitInProcess(processName, processName == app.packageName) }
            .sortedBy { it.getOrder() }
    }
}
