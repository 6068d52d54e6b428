package pl.com.norrodex.neighbourseyesmobileapp.monitoring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import pl.com.norrodex.neighbourseyesmobileapp.MainActivity
import res.AppIcons
import res.AppStrings

class MonitoringForegroundService : Service() {

	companion object {
		private const val NOTIFICATION_ID = 4242
		private const val CHANNEL_ID = "monitoring_foreground_channel"
		private const val ACTION_STOP = "pl.com.norrodex.neighbourseyesmobileapp.monitoring.ACTION_STOP"
		private const val WAKE_LOCK_TAG = "NeighborsEye::MonitoringWakeLock"
		private const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 60 * 1000L
	}

	private var wakeLock: PowerManager.WakeLock? = null

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		return when (intent?.action) {
			ACTION_STOP -> {
				stopMonitoring()
				START_NOT_STICKY
			}
			else -> {
				startMonitoring(intent)
				START_STICKY
			}
		}
	}

	override fun onDestroy() {
		stopKeepAliveService()
		releaseWakeLock()
		super.onDestroy()
	}

	private fun startMonitoring(intent: Intent?) {
		val facilityName = intent?.getStringExtra("extra_facility_name")
		val title = intent?.getStringExtra("extra_title") ?: getString(AppStrings.defaultNotificationTitle)
		val body =
			intent?.getStringExtra("extra_body")
				?: facilityName?.let { "Monitoring: $it" }
				?: "Monitoring aktywny"

		createNotificationChannel()
		val notification = buildNotification(title, body)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(
				NOTIFICATION_ID,
				notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
			)
		} else {
			startForeground(NOTIFICATION_ID, notification)
		}

		acquireWakeLock()
		startKeepAliveService()
	}

	private fun stopMonitoring() {
		stopKeepAliveService()
		releaseWakeLock()
		stopForeground(STOP_FOREGROUND_REMOVE)
		stopSelf()
	}

	private fun createNotificationChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

		val manager = getSystemService(NotificationManager::class.java) ?: return
		if (manager.getNotificationChannel(CHANNEL_ID) != null) return

		val channel =
			NotificationChannel(
				CHANNEL_ID,
				"Monitoring w tle",
				NotificationManager.IMPORTANCE_LOW,
			).apply {
				description = "Powiadomienie o aktywnym monitoringu kamery"
				setShowBadge(false)
			}

		manager.createNotificationChannel(channel)
	}

	private fun buildNotification(title: String, body: String): Notification {
		val launchIntent =
			Intent(this, MainActivity::class.java).apply {
				flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
			}

		val pendingFlags =
			PendingIntent.FLAG_UPDATE_CURRENT or
				(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

		val launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags)

		val stopIntent =
			Intent(this, MonitoringForegroundService::class.java).apply {
				action = ACTION_STOP
			}
		val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, pendingFlags)

		return NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(AppIcons.notificationIcon)
			.setContentTitle(title)
			.setContentText(body)
			.setOngoing(true)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setContentIntent(launchPendingIntent)
			.addAction(0, "Zatrzymaj", stopPendingIntent)
			.build()
	}

	private fun acquireWakeLock() {
		if (wakeLock?.isHeld == true) return

		val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
		wakeLock =
			powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
				setReferenceCounted(false)
				acquire(WAKE_LOCK_TIMEOUT_MS)
			}
	}

	private fun releaseWakeLock() {
		val lock = wakeLock
		if (lock?.isHeld == true) {
			lock.release()
		}
		wakeLock = null
	}

	private var keepAliveStarted = false

	private fun startKeepAliveService() {
		if (keepAliveStarted) return
		try {
			val keepAliveIntent = Intent(this, MonitoringKeepAliveService::class.java)
			startService(keepAliveIntent)
			keepAliveStarted = true
		} catch (error: Exception) {
			Log.w("MonitoringService", "Keep-alive task not started", error)
		}
	}

	private fun stopKeepAliveService() {
		if (!keepAliveStarted) return
		val keepAliveIntent = Intent(this, MonitoringKeepAliveService::class.java)
		stopService(keepAliveIntent)
		keepAliveStarted = false
	}
}
