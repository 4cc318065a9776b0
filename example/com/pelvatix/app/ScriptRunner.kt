// The start: runs a JSON-lines script against the app as the Flutter side would, under
// Robolectric. Each line is one of
//   {"channel":"murmur2/voimem","method":"…","arguments":{…}}   a call; its reply is printed
//   {"microphone":"example/tones.wav"}                            the microphone hears that WAV
//   {"waitUntil":"busy","equals":false,"timeoutSeconds":60}       waits on the state stream
//   {"waitUntil":"seconds","atLeast":10}
// A string argument "$key" is replaced by that key of the latest state (e.g. "$sessionId").
// At the end the last state event is printed.
package com.pelvatix.app

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptRunner {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "example/record.jsonl")
        val host = Host().start()
        for (line in script.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val step = JSONObject(line)
            when {
                step.has("microphone") -> host.microphone(Host.wav(File(step.getString("microphone"))))
                step.has("waitUntil") -> {
                    val key = step.getString("waitUntil")
                    host.waitUntil(step.optLong("timeoutSeconds", 60) * 1000) { state ->
                        if (step.has("atLeast")) (state[key] as? Number)?.toDouble()?.let { it >= step.getDouble("atLeast") } == true
                        else state[key] == jsonValue(step.get("equals"))
                    }
                    println("waited: $key = ${host.state[key]}")
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val arguments = (jsonValue(step.optJSONObject("arguments") ?: JSONObject()) as Map<String, Any?>)
                        .mapValues { (_, value) -> if (value is String && value.startsWith("$")) host.state[value.drop(1)] else value }
                    val method = step.getString("method")
                    val reply = runCatching { host.call(method, arguments, step.optString("channel", "murmur2/voimem")) }
                    println("$method -> " + reply.fold({ JSONObject.wrap(it).toString() }, { "error: ${it.message}" }))
                }
            }
        }
        println("state -> " + JSONObject.wrap(host.state))
        host.close()
    }
}
