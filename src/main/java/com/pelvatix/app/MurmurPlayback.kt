/*
 * Plays one recording's audio through a single shared MediaPlayer, doing every player call on the
 * main looper. Public calls check their input on the caller's thread and post the player work to
 * the main handler. play and stop bump the generation token, so earlier posted work, listeners and
 * ticks see a mismatch and return. Callers read progress only through the volatile state map,
 * which play, the listeners and the 100 ms tick replace whole.
 */
package com.pelvatix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicLong

object MurmurPlayback {
    private lateinit var context: Context
    /**
     * Read and written only inside main-looper runnables and listeners; null while nothing is
     * loaded.
     */
    private var player: MediaPlayer? = null
    private val main = Handler(Looper.getMainLooper())
    // Each request bumps the generation so stale callbacks can tell they are outdated.
    private val generation = AtomicLong()
    /**
     * Millisecond position at which tick ends playback; each play request sets it, capped at the
     * recording's duration.
     */
    private var endMs = Long.MAX_VALUE
    /**
     * Kept so a player that play creates later starts at the last requested rate.
     */
    private var speed = 1f
    /**
     * Each update builds a new map, so a reader on another thread gets a whole snapshot through
     * one volatile read.
     */
    @Volatile private var state: Map<String, Any?> = mapOf("playing" to false)
    /**
     * Keeps the application context, not the caller's, so an activity passed in is not held by
     * this object.
     */
    fun initialize(context: Context) { this.context = context.applicationContext }
    fun status() = state

    fun stop() {
        val token = generation.incrementAndGet()
        main.post {
            // A play or stop requested after this one has changed the token, so this stop yields
            // to it.
            if (generation.get() != token) return@post
            release()
            state = mapOf("playing" to false)
        }
    }

    private fun release() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
    }

    fun pause() {
        main.post {
            val current = player ?: return@post
            // Toggles between pause and resume. With no player it does nothing and state is left
            // as it was.
            if (current.isPlaying) current.pause() else current.start()
            // Merges into the existing map, so sessionId, position and duration survive.
            state = state + ("playing" to current.isPlaying)
        }
    }

    fun speed(value: Double) {
        require(value in 0.5..2.0)
        speed = value.toFloat()
        main.post {
            player?.let {
                // Errors from the player are dropped here; the stored speed still applies when
                // play next prepares a player.
                runCatching { it.playbackParams = PlaybackParams().setSpeed(speed) }
            }
        }
    }

    fun seek(seconds: Double) {
        require(seconds.isFinite() && seconds >= 0.0)
        main.post {
            // For example, 2.5 s becomes 2500 ms. onSeekComplete ignores this seek once loading is
            // false, so play or pause stays as it was.
            player?.seekTo((seconds * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
        }
    }

    /**
     * Returns at once with loading set. The player is built later on the main thread, so callers
     * poll status() to see it start or fail.
     */
    fun play(id: String, start: Double, requestedEnd: Double?): Map<String, Any?> {
        check(!VoiMemRuntime.recording) { "Pred prehrávaním ukonči záznam." }
        require(start.isFinite() && start >= 0.0 && (requestedEnd == null || (requestedEnd.isFinite() && requestedEnd > start)))
        val source = RecordingAudio.source(id)
        // A file no larger than a bare 44-byte header holds no audio.
        check(source.isFile && source.length() > 44L) { "Zvuk sa nenašiel." }
        val duration = MurmurLibrary.readJson(
            File(MurmurLibrary.folder(id), "report.json")).getDouble("seconds")
        require(start < duration)
        val token = generation.incrementAndGet()
        state = mapOf("playing" to false, "loading" to true, "sessionId" to id,
            "position" to start, "duration" to duration)
        main.post {
            // Recording is checked again because it may have started between the check above and
            // this post running.
            if (generation.get() != token || VoiMemRuntime.recording) return@post
            release()
            // For example, requestedEnd 12.5 with duration 10.0 gives 10000 ms; a null end also
            // gives the full duration.
            endMs = ((requestedEnd ?: duration).coerceAtMost(duration) * 1000L).toLong()
            val audio = MediaPlayer()
            // Assigned before setup, so release in the catch block frees a half-built player.
            player = audio
            try {
                audio.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                audio.setDataSource(source.path)
                audio.setOnPreparedListener {
                    if (generation.get() != token) return@setOnPreparedListener
                    // Reads speed at prepare time, so a speed call made while loading still takes
                    // effect.
                    it.playbackParams = PlaybackParams().setSpeed(speed)
                    it.seekTo((start * 1000).toLong(), MediaPlayer.SEEK_CLOSEST)
                }
                // Only the seek after prepare starts playback; a later seek keeps play or pause.
                audio.setOnSeekCompleteListener {
                    if (generation.get() != token || state["loading"] != true) return@setOnSeekCompleteListener
                    it.start()
                    state = state + mapOf("loading" to false, "playing" to true)
                    // Starts the polling loop, bound to this token and this exact player.
                    tick(token, audio)
                }
                audio.setOnCompletionListener {
                    if (generation.get() != token) return@setOnCompletionListener
                    release()
                    state = state + mapOf("playing" to false, "position" to duration)
                }
                // This listener does not check the token. It replaces state whole, which drops
                // sessionId and position. Returning true marks the error handled, so the
                // completion listener is not called as well.
                audio.setOnErrorListener { _, _, _ ->
                    release()
                    state = mapOf("playing" to false, "error" to "Zvuk sa nepodarilo prehrať.")
                    true
                }
                audio.prepareAsync()
            } catch (error: Exception) {
                release()
                state = mapOf("playing" to false, "error" to error.message)
            }
        }
        // This is the loading snapshot set above, not the outcome of the posted work.
        return state
    }

    /**
     * release sets player to null, so a released or replaced player also stops the loop here.
     */
    private fun tick(token: Long, audio: MediaPlayer) {
        if (generation.get() != token || player !== audio) return
        // If a player call throws, no next tick is posted and polling ends without a state change.
        runCatching {
            val position = audio.currentPosition
            // For example, endMs 10000 and position 10040 releases the player and reports 10.0
            // seconds.
            if (position >= endMs) {
                release(); state = state + mapOf("playing" to false, "position" to endMs / 1000.0)
            } else {
                state = state + mapOf(
                    "position" to position / 1000.0,
                    "playing" to audio.isPlaying)
                main.postDelayed({ tick(token, audio) }, 100)
            }
        }
    }
}
