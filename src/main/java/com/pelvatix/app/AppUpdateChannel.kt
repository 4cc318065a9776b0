/*
 * Bridges the "murmur2/app-updates" Flutter method channel to AppUpdateManager. info and pause
 * answer at once on the calling thread; check, download and install run one at a time on a single
 * background thread, guarded by busy, and reply through a main-thread Handler. close pauses the
 * manager, drops the handler and stops the executor.
 */
package com.pelvatix.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateChannel(private val activity: Activity, engine: FlutterEngine) {
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "murmur2/app-updates")
    private val manager = AppUpdateManager(activity.applicationContext)
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val busy = AtomicBoolean(false)

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method !in setOf("info", "pause", "check", "download", "install")) {
                result.notImplemented()
                return@setMethodCallHandler
            }
            when (call.method) {
                "info" -> {
                    result.success(manager.info())
                    return@setMethodCallHandler
                }
                "pause" -> {
                    manager.pause()
                    result.success(null)
                    return@setMethodCallHandler
                }
            }
            // Only one check, download or install may be in flight; a second call gets UPDATE_BUSY
            // instead of queueing.
            if (!busy.compareAndSet(false, true)) {
                result.error("UPDATE_BUSY", "Prebieha aktualizácia.", null)
                return@setMethodCallHandler
            }
            executor.execute {
                try {
                    if (call.method == "check") {
                        manager.check()
                        main.post { result.success(manager.info()) }
                    } else {
                        val apk = manager.download()
                        // openInstaller runs on the main thread after download; an exception it
                        // throws is caught here, since this posted block runs outside the worker's
                        // try.
                        main.post {
                            try {
                                result.success(if (call.method == "install") manager.openInstaller(activity, apk) else "downloaded")
                            } catch (error: Exception) {
                                result.error("UPDATE_FAILED", error.message, null)
                            }
                        }
                    }
                } catch (error: Exception) {
                    main.post { result.error("UPDATE_FAILED", error.message ?: "Aktualizácia sa nepodarila.", null) }
                } finally {
                    // busy is released when the worker finishes, possibly before the posted reply
                    // has been delivered.
                    busy.set(false)
                }
            }
        }
    }

    fun close() {
        manager.pause()
        channel.setMethodCallHandler(null)
        executor.shutdownNow()
    }
}
