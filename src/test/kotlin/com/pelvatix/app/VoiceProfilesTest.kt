/*
 * Checks how voice profiles flow across recordings. The test creates profiles from a recorded
 * voice, names one of them by assigning words, and binds another as the user. It then renames,
 * merges, removes and clears voices, and checks both the profiles list and each recording's names
 * map. The second test fills one profile past its cap of fifty voice prints and checks which
 * prints are kept.
 */
package com.pelvatix.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceProfilesTest {
    @Test
    fun voicesBecomeProfilesThatNameLaterRecordings() {
        val host = Host().start()
        fun call(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments))
        call("savePreferences", "values" to mapOf("autoCompress" to false))
        val first = host.record(Host.tones(300, 700))
        fun profiles() = call("profiles") as List<Map<*, *>>
        fun read(id: String) = call("read", "id" to id) as Map<*, *>
        fun wordOf(speaker: Int) = (read(first)["words"] as List<Map<*, *>>).firstOrNull { it["speaker"] == speaker }?.get("id")
        // The two voices get automatic "Hlas N" profiles, with the lower tone's voice first.
        assertEquals(listOf("Hlas 1", "Hlas 2"), profiles().map { it["name"] })
        val (low, high) = profiles().map { it["id"] }
        // The best candidate for speaker 0 of the first recording is the lower tone's profile.
        assertEquals(low, (call("voiceCandidates", "session" to first, "speaker" to 0) as List<Map<*, *>>)[0]["profileId"])
        call("assignVoice", "session" to first, "ids" to listOf(wordOf(0)), "selection" to mapOf("kind" to "name", "name" to "Eva"), "allFrom" to 0)
        // Assigning a name starts a learn job, and the profile is read only after that job
        // completes.
        host.waitUntil { state -> (state["jobs"] as List<Map<*, *>>).any { it["kind"] == "learn" && it["status"] == "completed" } }
        val eva = profiles().single { it["name"] == "Eva" }["id"]
        call("bindProfile", "id" to high, "selection" to mapOf("kind" to "self"))
        call("renameProfile", "id" to eva, "name" to "Eva Nová")
        // Names are keyed by speaker as strings. The assigned voice appears under -2, and speaker
        // 1 shows the name of the self binding.
        assertEquals(mapOf("-2" to "Eva Nová", "1" to "Ja"), read(first)["names"])

        val second = host.record(Host.tones(300))
        // A new recording of only the lower tone is named from the renamed profile.
        assertEquals(mapOf("0" to "Eva Nová"), read(second)["names"])
        call("mergeProfiles", "from" to high, "into" to eva)
        call("removeProfile", "id" to low)
        call("rename", "id" to second, "speaker" to 0, "name" to "Evka")
        call("syncNames", "session" to second)
        assertEquals(listOf("Evka"), profiles().map { it["name"] })
        // After merging, removing the old profile and renaming from the second recording, one
        // profile remains, and both speakers of the first recording take its new name.
        assertEquals(mapOf("-2" to "Evka", "1" to "Evka"), read(first)["names"])
        call("clearVoice", "session" to first, "ids" to listOf(wordOf(1)), "allFrom" to 1)
        // Clearing speaker 1 from index 1 on leaves no word with speaker 1.
        assertEquals(null, wordOf(1))
        host.close()
    }

    @Test
    fun aProfileKeepsFiftyPrintsEvictingUnconfirmedThenOldest() {
        MurmurLibrary.initialize(RuntimeEnvironment.getApplication())
        // These vectors differ only in their second component, by 0.001 per step.
        fun v(i: Int) = floatArrayOf(1f, i / 1000f, 0f)
        fun learn(vararg i: Int) = VoiceProfiles.learnSamples(VoiceProfiles.list()[0]["id"] as String, "s1", 0, i.map(::v))
        VoiceProfiles.attach("s1", listOf(v(0)), emptyMap())
        VoiceProfiles.bind(VoiceProfiles.list()[0]["id"] as String, mapOf("kind" to "self"))
        learn(*(1..48).toList().toIntArray())
        VoiceProfiles.attach("s2", listOf(floatArrayOf(0f, 0f, 1f)), emptyMap())
        VoiceProfiles.merge(VoiceProfiles.list()[1]["id"] as String, VoiceProfiles.list()[0]["id"] as String)
        learn(49); learn(50)
        // The profile received 52 prints: v(0), v(1)–v(48), the merged print, v(49) and v(50). The
        // cap of 50 removed v(0) and the merged print, leaving v(1)–v(50) in the order learned.
        assertEquals((1..50).map { voicePrintHash(v(it)) }, (VoiceProfiles.list().single()["prints"] as List<Map<*, *>>).map { it["hash"] })
    }
}
