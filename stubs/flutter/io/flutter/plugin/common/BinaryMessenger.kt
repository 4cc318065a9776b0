// Stand-in for Flutter's BinaryMessenger. Channels register their handlers here by name, and the
// messenger also does the Dart side's part: invoke delivers a method call to the channel that is
// registered under that name and hands its reply back; listen subscribes to an event channel and
// receives what it sends. Values pass as they are (no binary codec).
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    private val methods = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streams = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methods.remove(channel) else methods[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streams.remove(channel) else streams[channel] = handler
    }

    /** Sends a method call as Dart would; a channel with no handler answers notImplemented. */
    fun invoke(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methods[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** Subscribes to an event channel as Dart would; returns false when nothing is registered. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink): Boolean {
        val handler = streams[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    fun cancel(channel: String, arguments: Any?) {
        streams[channel]?.onCancel(arguments)
    }
}
