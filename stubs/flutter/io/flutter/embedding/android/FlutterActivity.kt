// Stand-in for Flutter's FlutterActivity (not served by any registry): a plain Activity that
// creates one FlutterEngine, hands it to configureFlutterEngine and, when destroyed, to
// cleanUpFlutterEngine. No Dart VM or UI runs; the Dart side is played by BinaryMessenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        flutterEngine = null
        super.onDestroy()
    }
}
