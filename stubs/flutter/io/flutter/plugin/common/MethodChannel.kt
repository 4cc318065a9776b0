// Stand-in for Flutter's MethodChannel: registers its handler with the messenger by name.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodHandler(name, handler)
}
