/*
 * Keeps processing jobs running as a foreground service and shows their progress in a notification
 * that is rebuilt every second. onCreate enters the foreground with notification id 27 and starts
 * the refresh loop. Each start command first applies any pause or cancel action sent by the
 * notification buttons. It then passes MurmurJobs.execute a callback that removes the notification
 * and stops the service. A system foreground timeout suspends the jobs and stops the service, and
 * onDestroy ends the refresh loop.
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

class MurmurProcessingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rebuilds and reposts the notification, then schedules itself again one second later until
     * onDestroy removes it.
     */
    private val update = object : Runnable {
        override fun run() {
            notification()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        VoiMemRuntime.initialize(applicationContext)
        // API level 35 and later use the media-processing foreground type; earlier levels use data
        // sync.
        val type = if (Build.VERSION.SDK_INT >= 35) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        } else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // Uses the same id 27 that notification() posts under, so each refresh replaces this
        // foreground notification instead of adding a new one.
        startForeground(27, notification(), type)
        handler.post(update)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // pause runs only when a jobId extra is present, while cancel passes the extra even when
        // it is null.
        when (intent?.action) {
            "pause" -> intent.getStringExtra("jobId")?.let(MurmurJobs::pause)
            "cancel" -> MurmurJobs.cancel(intent.getStringExtra("jobId"))
        }
        // Runs on every start command, including the first one and each button action.
        MurmurJobs.execute { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    /**
     * Called when the system foreground time limit for this service type is reached; the service
     * has to leave the foreground and stop promptly.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        MurmurJobs.suspendForSystemTimeout()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not add a second channel, so doing this on
        // each refresh keeps one channel.
        manager.createNotificationChannel(NotificationChannel("murmur-processing",
            MurmurI18n.text("Lokálne spracovanie"), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val list = MurmurJobs.snapshot()["jobs"] as List<Map<String, Any?>>
        // Shows the first job that is running, pausing or cancelling; the buttons act on that job.
        val active = list.firstOrNull { it["status"] in setOf("running", "pausing", "cancelling") }
        // A fraction such as 0.42 shows as "42 %" and a bar at 42; null hides the percentage and
        // makes the bar indeterminate.
        val progress = active?.get("progress") as? Double
        val text = when (active?.get("stage")) {
            "import" -> "Importujem zvuk…"
            "compress" -> "Komprimujem zvuk…"
            "speakers" -> "Rozlišujem hlasy…"
            "transcribe" -> "Pripravujem prepis…"
            else -> "Spracovanie prebieha v telefóne"
        }
        val builder = Notification.Builder(this, "murmur-processing")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Murmur 2")
            .setContentText(MurmurI18n.text(text) + (progress?.let { " ${(it * 100).toInt()} %" } ?: ""))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(100, ((progress ?: 0.0) * 100).toInt(), progress == null)
        if (active != null) {
            // Each action uses its own request code, action.hashCode(), so the two PendingIntents
            // stay separate. FLAG_UPDATE_CURRENT refreshes their jobId extra each second.
            listOf("pause" to "Pozastaviť", "cancel" to "Zastaviť").forEach { (action, label) ->
                val intent = Intent(this, MurmurProcessingService::class.java)
                    .setAction(action).putExtra("jobId", active["id"] as String)
                builder.addAction(Notification.Action.Builder(null, MurmurI18n.text(label),
                    PendingIntent.getService(this, action.hashCode(), intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build())
            }
        }
        // Posts under id 27 and also returns the notification, so onCreate can hand it to
        // startForeground.
        return builder.build().also { manager.notify(27, it) }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { handler.removeCallbacks(update); super.onDestroy() }
}
