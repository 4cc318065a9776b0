package com.pelvatix.app

/**
 * Function object that forwards each invocation to emit on receiver.
 */
private class EmitReference(
    private val receiver: VoiMemRuntime
) : () -> Unit {
    override fun invoke() {
        receiver.emit()
    }
}
