// The start: runs a JSON-lines script against the app as the Flutter side would, under
// Robolectric. Each line is one of
//   {"channel":"murmur2/voimem","method":"…","arguments":{…}}   a call; its reply is printed
//       "as":"NAME" keeps the reply; "wait":false sends it and goes on at once (the reply is
//       printed when it comes)
//   {"microphone":"example/tones.wav"}                            the microphone hears that WAV
//   {"file":"example/two-tones.wav","as":"NAME"}                  that 16-bit PCM WAV (any rate, mono
//       or stereo) becomes a file the device can open; NAME keeps its uri
//   {"waitUntil":"busy","equals":false,"timeoutSeconds":60}       waits on the state stream
//   {"waitUntil":"seconds","atLeast":10}
//   {"waitUntil":"downloadedBytes","atLeast":1,"channel":"murmur2/app-updates","method":"info"}
//       polls that call's reply instead of the state
//   {"grant":["android.permission.READ_CONTACTS"]}               the permissions are granted
//   {"contact":{"name":"Anna Nováková","number":"0905 123 456"}}  a phone-book entry
//   {"location":{"latitude":48.15,"longitude":17.11}}            a fresh GPS fix, location on
//   {"installedSigner":"path/to/certificate.der"}                 the installed app's signing certificate
// A string "$NAME.a.0.b" anywhere in arguments, and in equals, is replaced by that path into the
// reply kept as NAME (numbers index lists); a first part that names no kept reply reads the latest
// state ("$sessionId", "$comparisonJob.status"). waitUntil takes a path into the state the same
// way. A path that leads nowhere gives null. At the end the last state event is printed.
// The Host plays each file the app plays, with its real length.
// -Dfiles=DIR: the app's files and preferences are copied from DIR before MainActivity starts and
// back to DIR after the script, so the next run with the same DIR is the same phone restarted.
// -DofficialHosts=DIR: stubs/official-hosts serves DIR as models.example and updates.example.
package com.pelvatix.app

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.COPY_ATTRIBUTES
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkArchive::class])
class ScriptRunner {
    private val kept = HashMap<String, Any?>()

    private fun walk(root: Any?, path: List<String>): Any? = path.fold(root) { value, part ->
        when (value) {
            is Map<*, *> -> value[part]
            is List<*> -> part.toIntOrNull()?.let(value::getOrNull)
            else -> null
        }
    }

    private fun resolve(path: String, state: Map<String, Any?>): Any? = path.split(".").let { parts ->
        if (parts[0] in kept) walk(kept[parts[0]], parts.drop(1)) else walk(state, parts)
    }

    private fun substitute(value: Any?, state: Map<String, Any?>): Any? = when (value) {
        is String -> if (value.startsWith("$")) resolve(value.drop(1), state) else value
        is Map<*, *> -> value.mapValues { substitute(it.value, state) }
        is List<*> -> value.map { substitute(it, state) }
        else -> value
    }

    /** Copies a folder as the phone keeps it, with its files' and folders' times. */
    private fun copy(from: File, to: File) {
        fun target(file: File) = File(to, file.relativeTo(from).path)
        from.walkTopDown().forEach { if (it.isDirectory) target(it).mkdirs() else Files.copy(it.toPath(), target(it).toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES) }
        from.walkBottomUp().filter(File::isDirectory).forEach { target(it).setLastModified(it.lastModified()) }
    }

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "example/record.jsonl")
        val files = System.getProperty("files").orEmpty().takeIf(String::isNotBlank)?.let(::File)
        val data = RuntimeEnvironment.getApplication().let { listOf(it.filesDir, File(it.dataDir, "shared_prefs")) }
        if (files != null) data.forEach { File(files, it.name).takeIf(File::isDirectory)?.let { saved -> copy(saved, it) } }
        val hosts = System.getProperty("officialHosts").orEmpty().takeIf(String::isNotBlank)?.let { OfficialHosts(File(it)) }
        val host = Host().start()
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val step = JSONObject(line)
            when {
                step.has("microphone") -> host.microphone(Host.wav(File(step.getString("microphone"))))
                step.has("file") -> kept[step.getString("as")] = Host.mediaFile(File(step.getString("file"))).toString()
                step.has("grant") -> host.grant(*(jsonValue(step.getJSONArray("grant")) as List<*>).map { it as String }.toTypedArray())
                step.has("contact") -> step.getJSONObject("contact").let { println("added contact -> " + host.contacts.add(it.getString("name"), it.getString("number"))) }
                step.has("location") -> step.getJSONObject("location").let { host.location(it.getDouble("latitude"), it.getDouble("longitude")) }
                step.has("installedSigner") -> host.installedSigner(File(step.getString("installedSigner")).readBytes())
                step.has("waitUntil") -> {
                    val path = step.getString("waitUntil").split(".")
                    fun current(): Any? = if (!step.has("method")) walk(host.state, path)
                        else walk(host.call(step.getString("method"), channel = step.optString("channel", "murmur2/voimem")), path)
                    var value: Any? = null
                    host.waitUntil(step.optLong("timeoutSeconds", 60) * 1000) { state ->
                        value = current()
                        if (step.has("atLeast")) (value as? Number)?.toDouble()?.let { it >= step.getDouble("atLeast") } == true
                        else value == substitute(jsonValue(step.get("equals")), state)
                    }
                    println("waited: ${step.getString("waitUntil")} = ${JSONObject.wrap(value)}")
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val arguments = substitute(jsonValue(step.optJSONObject("arguments") ?: JSONObject()), host.state) as Map<String, Any?>
                    val method = step.getString("method")
                    val print = { reply: Result<Any?> ->
                        if (step.has("as")) kept[step.getString("as")] = reply.getOrNull()
                        println("$method -> " + reply.fold({ JSONObject.wrap(it).toString() }, { "error: ${it.message}" }))
                    }
                    val channel = step.optString("channel", "murmur2/voimem")
                    if (step.optBoolean("wait", true)) print(runCatching { host.call(method, arguments, channel) })
                    else host.send(method, arguments, channel, print)
                }
            }
        }
        println("state -> " + JSONObject.wrap(host.state))
        host.close()
        hosts?.close()
        if (files != null) data.forEach { File(files, it.name).deleteRecursively(); if (it.isDirectory) copy(it, File(files, it.name)) }
    }
}
