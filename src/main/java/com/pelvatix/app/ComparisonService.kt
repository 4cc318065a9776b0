/*
 * Runs saved-recording transcription as a foreground service. A start builds a notification with
 * open and stop actions, enters the foreground, takes a partial wake lock and hands a finishing
 * block to SavedComparisons.execute. The wake field also marks that this instance has already
 * started work. Cancel intents, the foreground timeout and destruction all call
 * SavedComparisons.cancel.
 */
package com.pelvatix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * Foreground service that keeps the transcription of saved recordings running.
 */
class ComparisonService : Service() {
    private var wake: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "CANCEL") {
            SavedComparisons.cancel()
            return START_NOT_STICKY
        }
        // A non-null wake field means this instance already began its work, even if the lock was
        // since released, so repeated starts are ignored.
        if (wake != null) return START_NOT_STICKY
        // Nothing is running, so the service stops without ever entering the foreground.
        if (!SavedComparisons.running) {
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "voimem-comparison", MurmurI18n.text("Prepis uložených nahrávok"),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val open = PendingIntent.getActivity(
            this, 10, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val cancel = PendingIntent.getService(
            this, 11, Intent(this, ComparisonService::class.java).setAction("CANCEL"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "voimem-comparison")
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentTitle(MurmurI18n.text("Murmur 2 · prepis uloženej nahrávky"))
            .setContentText(MurmurI18n.text("Modely pracujú v telefóne · mikrofón vypnutý"))
            .setContentIntent(open).setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null, MurmurI18n.text("Zastaviť"), cancel
                ).build()
            ).build()
        try {
            // API 35 and later use the media-processing foreground type, and older versions use
            // the data-sync type.
            startForeground(
                24, notification,
                if (Build.VERSION.SDK_INT >= 35) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING else
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
            val wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiMem:SavedAsr")
            // The six-hour timeout lets the lock lapse on its own even if the finishing block
            // never runs.
            wakeLock.acquire(6 * 60 * 60 * 1000L)
            wake = wakeLock
            SavedComparisons.execute {
                // Posting to the main looper keeps the lock release and the service stop on the
                // main thread, whichever thread invokes the block.
                Handler(Looper.getMainLooper()).post {
                    if (wake?.isHeld == true) wake?.release()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        } catch (exception: Exception) {
            // A failure while entering the foreground, taking the lock or starting the work is
            // reported with a fallback message, and the service then stops.
            SavedComparisons.failToStart(exception.message ?: "Službu prepisu sa nepodarilo spustiť.")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        SavedComparisons.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        SavedComparisons.cancel()
        if (wake?.isHeld == true) wake?.release()
        super.onDestroy()
    }
}
