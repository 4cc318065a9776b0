/*
 * Maps session ids and run names to files under one root. Each name must match the pattern, and
 * each canonical path must sit directly in its expected folder, so paths that resolve outside it
 * are rejected.
 */
package com.pelvatix.app

import java.io.File

class SavedSessionPaths(private val root: File) {
  fun session(id: String) = File(root, id)
    .apply { require(id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "Neplatná nahrávka." } }
    .canonicalFile
    .apply { require(parentFile == root.canonicalFile) { "Nahrávka je mimo úložiska Murmur 2." } }
  
  fun result(session: String, run: String): File {
    require(run.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "Neplatný prepis." }
    val folder = File(session(session), "comparisons").canonicalFile
    require(folder.parentFile == session(session))
    return File(folder, "$run.json").canonicalFile.apply { require(parentFile == folder) }
  }
}
