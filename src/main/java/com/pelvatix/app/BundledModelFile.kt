/*
 * Copies a bundled model from a stream into place and returns the target file. An existing target
 * is reused if it passes ModelIntegrity.verify. Otherwise the data is written to a ".part" file,
 * verified, and then moved over the target.
 */
package com.pelvatix.app

import java.io.File
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Copies a bundled model asset to the target file and verifies it before use. */
object BundledModelFile {
    fun prepare(
        target: File,
        model: AsrModel,
        open: () -> InputStream,
    ): File {
        require(model.bundled)
        if (target.isFile) {
            // A verify call that throws is caught here, so a damaged existing file is rewritten
            // instead of failing the call.
            runCatching { ModelIntegrity.verify(target, model) }
                .onSuccess { return target }
        }
        target.parentFile!!.mkdirs()
        val requiredFree = model.bytes + 64L * 1024L * 1024L
        // There must be strictly more free space than the model plus 64 MiB of headroom. For
        // example, a 100 MiB model needs more than 164 MiB free.
        if (target.parentFile!!.usableSpace <= requiredFree) {
            throw IllegalStateException("V telefóne nie je dosť voľného miesta na model.")
        }
        val temp = File(target.path + ".part")
        try {
            open().use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            // The file is verified before the move, so a copy that fails the check never replaces
            // the target.
            ModelIntegrity.verify(temp, model)
            try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temp file is already gone. After a failure this removes
            // the partial copy.
            temp.delete()
        }
        return target
    }
}
