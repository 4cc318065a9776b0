// Stand-in for Flutter's DartExecutor: gives the BinaryMessenger that channels are opened on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
