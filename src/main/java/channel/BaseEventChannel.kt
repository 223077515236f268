package channel

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import logsink.MainThreadDispatcher

/**
 * An event channel of the given name. Events go to the listening sink on the main thread, and are
 * dropped while nobody listens.
 */
open class BaseEventChannel(binding: FlutterPlugin.FlutterPluginBinding, name: String) :
    EventChannel.StreamHandler {

    private val channel = EventChannel(binding.binaryMessenger, name)
    private val dispatcher = MainThreadDispatcher()
    private var sink: EventChannel.EventSink? = null

    init {
        channel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    /** Sends event as an error when error is a code, and as a success otherwise. */
    fun sendEvent(error: String?, event: Any?) {
        dispatcher.dispatch {
            val sink = sink ?: return@dispatch
            if (error != null) {
                sink.error(error, event?.toString(), event)
            } else {
                sink.success(event)
            }
        }
    }

    fun detachFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setStreamHandler(null)
    }
}
