// Stand-in for Flutter's FlutterEngine: holds the DartExecutor and its messenger, nothing else.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
