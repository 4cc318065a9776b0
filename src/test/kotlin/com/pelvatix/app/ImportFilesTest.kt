/*
 * Checks 44.1 kHz stereo imports: through the app one becomes a transcribed 11 s recording keeping
 * its title's number, and MurmurAudio.decode yields 16 kHz mono at the tone's pitch.
 */
package com.pelvatix.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class ImportFilesTest {
    @Test
    fun stereo44kFileBecomesTranscribed16kMonoRecordingWithCallerHint() {
        val host = Host().ready(mapOf("autoCompress" to false))
        val id = host.import("Hovor 0905 123 456", tones(44_100, 300, 700), 44_100, 2)
        val recording = host.map("read", mapOf("id" to id))
        assertEquals(listOf("300hz", "700hz"), host.words(id))
        assertEquals(11.0, (recording["seconds"] as Number).toDouble(), 0.01)
        // Only the last nine digits are compared, so the stored number's prefix form does not
        // matter.
        assertEquals("905123456", (recording["phoneNumbers"] as List<*>).single().toString().takeLast(9))
        host.close()
    }

    @Test
    fun decodeResamples44kStereoTo16kMonoKeepingTheTone() {
        // This test skips Host.start, so the pass-through AAC decoder is registered here.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
        val context = RuntimeEnvironment.getApplication()
        val output = File(context.cacheDir, "tone.wav")
        MurmurAudio.decode(context, mediaFile(File(context.cacheDir, "tone"), tones(44_100, 1_000, seconds = 2.0), 44_100, 2), output, {}, {})
        val samples = Host.wav(output)
        // 40 000 samples is 2.5 s at 16 kHz; 2 000 rising zero crossings in the first 2 s means
        // the 1 kHz tone survived resampling.
        assertEquals(40_000.0, samples.size.toDouble(), 1.0)
        assertEquals(2_000.0, (1 until 32_000).count { samples[it - 1] < 0 && samples[it] >= 0 }.toDouble(), 1.0)
    }
}
