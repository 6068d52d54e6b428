package pl.com.norrodex.neighbourseyesmobileapp.monitoring

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class MonitoringServiceModule(reactContext: ReactApplicationContext) :
	ReactContextBaseJavaModule(reactContext) {

	companion object {
		const val MODULE_NAME = "MonitoringService"
		private const val ERR_START = "ERR_MONITORING_START"
		private const val ERR_STOP = "ERR_MONITORING_STOP"
		private const val ERR_STATUS = "ERR_MONITORING_STATUS"
		private const val ERR_REQUEST = "ERR_MONITORING_REQUEST"
	}

	override fun getName(): String = MODULE_NAME

	@ReactMethod
	fun start(config: ReadableMap?, promise: Promise) {
		try {
			val ctx = reactApplicationContext
			val intent = Intent(ctx, MonitoringForegroundService::class.java).apply {
				config?.let {
					if (it.hasKey("facilityName")) putExtra("extra_facility_name", it.getString("facilityName"))
					if (it.hasKey("title")) putExtra("extra_title", it.getString("title"))
					if (it.hasKey("body")) putExtra("extra_body", it.getString("body"))
				}
			}
			ContextCompat.startForegroundService(ctx, intent)
			promise.resolve(true)
		} catch (error: Exception) {
			promise.reject(ERR_START, error)
		}
	}

	@ReactMethod
	fun stop(promise: Promise) {
		try {
			val ctx = reactApplicationContext
			val intent = Intent(ctx, MonitoringForegroundService::class.java).apply {
				action = "pl.com.norrodex.neighbourseyesmobileapp.monitoring.ACTION_STOP"
			}
			ctx.startService(intent)
			promise.resolve(true)
		} catch (error: Exception) {
			promise.reject(ERR_STOP, error)
		}
	}

	@ReactMethod
	fun isRunning(promise: Promise) {
		try {
			val manager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
			val isRunning =
				manager
					?.getRunningServices(Int.MAX_VALUE)
					?.any { it.service.className == MonitoringForegroundService::class.java.name }
					?: false
			promise.resolve(isRunning)
		} catch (error: Exception) {
			promise.reject(ERR_STATUS, error)
		}
	}

	@ReactMethod
	fun isBatteryOptimizationIgnored(promise: Promise) {
		try {
			val ctx = reactApplicationContext
			val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
			promise.resolve(powerManager.isIgnoringBatteryOptimizations(ctx.packageName))
		} catch (error: Exception) {
			promise.reject(ERR_STATUS, error)
		}
	}

	@ReactMethod
	fun requestIgnoreBatteryOptimizations(promise: Promise) {
		try {
			val ctx = reactApplicationContext
			val intent =
				Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
					data = Uri.parse("package:${ctx.packageName}")
					flags = Intent.FLAG_ACTIVITY_NEW_TASK
				}
			ctx.startActivity(intent)
			promise.resolve(true)
		} catch (error: Exception) {
			promise.reject(ERR_REQUEST, error)
		}
	}

	@ReactMethod
	fun getStableDeviceId(promise: Promise) {
		try {
			val ctx = reactApplicationContext
			val androidId =
				Settings.Secure.getString(
					ctx.contentResolver,
					Settings.Secure.ANDROID_ID,
				) ?: ""
			promise.resolve(androidId)
		} catch (error: Exception) {
			promise.reject(ERR_STATUS, error)
		}
	}

	override fun getConstants(): Map<String, Any> {
		return mapOf(
			"appVersionName" to "1.31.1",
			"appVersionCode" to 13101,
		)
	}
}
