/*
 * Gathers battery, thermal, network and device readings into one React Native map, returned on
 * demand by readNow or pushed as deviceStatus events while polling is on. start clamps the
 * interval, sets the running flag and posts a self-rescheduling tick on a dedicated handler
 * thread. stop and invalidate clear the flag, remove pending ticks and unregister the power
 * receiver; invalidate also quits the worker thread. While polling, power connect and disconnect
 * broadcasts trigger an extra emit on that same thread. When a source is unavailable, its reader
 * writes an explicit null or an "unknown" or "none" label instead of failing.
 */
package pl.com.norrodex.neighbourseyesmobileapp.telemetry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class DeviceTelemetryModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val MODULE_NAME = "DeviceTelemetry"
    const val EVENT_DEVICE_STATUS = "deviceStatus"
    /**
     * Polling interval bounds: 60 s by default, always clamped into 15 s to 5 min.
     */
    private const val DEFAULT_INTERVAL_MS = 60_000L
    private const val MIN_INTERVAL_MS = 15_000L
    private const val MAX_INTERVAL_MS = 5 * 60_000L
    private const val ERR_START = "ERR_TELEMETRY_START"
    private const val ERR_STOP = "ERR_TELEMETRY_STOP"
    private const val ERR_READ = "ERR_TELEMETRY_READ"
  }

  /**
   * The thread starts at construction and serves every tick and power-broadcast emit.
   */
  private val workerThread = HandlerThread("DeviceTelemetry").apply { start() }
  private val handler = Handler(workerThread.looper)

  /**
   * These are volatile because bridge methods write them and the worker thread reads them.
   */
  @Volatile private var running = false
  @Volatile private var intervalMs = DEFAULT_INTERVAL_MS
  private var powerReceiver: BroadcastReceiver? = null

  override fun getName(): String = MODULE_NAME

  /**
   * The flag is cleared before the queue is emptied, so a tick that is already running does not
   * keep the chain going.
   */
  override fun invalidate() {
    running = false
    handler.removeCallbacksAndMessages(null)
    unregisterPowerReceiver()
    workerThread.quitSafely()
    super.invalidate()
  }

  /**
   * These are deliberate no-ops so a JavaScript NativeEventEmitter can subscribe to this module;
   * events are emitted whatever the listener count.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  @ReactMethod
  fun readNow(promise: Promise) {
    try {
      promise.resolve(buildStatus())
    } catch (e: Exception) {
      promise.reject(ERR_READ, e)
    }
  }

  @ReactMethod
  fun start(options: ReadableMap?, promise: Promise) {
    try {
      // The JS number arrives as a double, is truncated to a long and then clamped: 5000 becomes
      // 15000, 600000 becomes 300000, and a missing or null value becomes 60000.
      intervalMs = (
        if (options != null && options.hasKey("intervalMs") && !options.isNull("intervalMs"))
          options.getDouble("intervalMs").toLong()
        else DEFAULT_INTERVAL_MS
      ).coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
      running = true
      // Dropping any queued tick first keeps repeated start calls from running two tick chains,
      // and the new tick emits at once.
      handler.removeCallbacks(tick)
      handler.post(tick)
      registerPowerReceiver()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_START, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      running = false
      handler.removeCallbacks(tick)
      unregisterPowerReceiver()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_STOP, e)
    }
  }

  /**
   * A tick that was already queued when stop cleared the flag ends the chain here. Rescheduling
   * reads intervalMs each time, so a new interval takes effect on the next delay.
   */
  private val tick: Runnable = object : Runnable {
    override fun run() {
      if (!running) return
      emitStatus()
      handler.postDelayed(this, intervalMs)
    }
  }

  private fun emitStatus() {
    try {
      // Emits are skipped when there is no active JS instance. Errors are only logged, so tick
      // still reschedules afterwards.
      if (!reactApplicationContext.hasActiveReactInstance()) return
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_DEVICE_STATUS, buildStatus())
    } catch (t: Throwable) {
      Log.w("DeviceTelemetry", "Emit deviceStatus failed: ${t.message}")
    }
  }

  /**
   * The payload has the keys battery, thermal, network, device and sampledAtMs.
   */
  private fun buildStatus(): WritableMap {
    val ctx = reactApplicationContext
    return Arguments.createMap().apply {
      putMap("battery", readBattery(ctx))
      putMap("thermal", readThermal(ctx))
      putMap("network", readNetwork(ctx))
      putMap(
        "device",
        Arguments.createMap().apply {
          putString("model", Build.MODEL)
          putString("appVersion", "1.31.1")
        },
      )
      // The timestamp is stored as a double because epoch milliseconds exceed the Int range.
      putDouble("sampledAtMs", System.currentTimeMillis().toDouble())
    }
  }

  /**
   * Turns a Kotlin null into an explicit JS null instead of leaving the key out.
   */
  private fun putIntOrNull(map: WritableMap, key: String, value: Int?) {
    if (value == null) map.putNull(key) else map.putInt(key, value)
  }

  private fun registerPowerReceiver() {
    // The early return makes registration idempotent. The field is set only after registration
    // succeeds, so a failure leaves it null and a later start tries again.
    if (powerReceiver != null) return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        // The broadcast is handed to the worker thread, and running is checked again there because
        // stop may already have run.
        handler.post {
          if (running) emitStatus()
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_POWER_CONNECTED)
      addAction(Intent.ACTION_POWER_DISCONNECTED)
    }
    try {
      ContextCompat.registerReceiver(
        reactApplicationContext,
        receiver,
        filter,
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      powerReceiver = receiver
    } catch (t: Throwable) {
      Log.w("DeviceTelemetry", "Power receiver registration failed: ${t.message}")
    }
  }

  private fun unregisterPowerReceiver() {
    val receiver = powerReceiver ?: return
    try {
      reactApplicationContext.unregisterReceiver(receiver)
    } catch (t: Throwable) {
      Log.w("DeviceTelemetry", "Power receiver unregister failed: ${t.message}")
    }
    // The field is cleared even if unregistering throws, so the next start registers a fresh
    // receiver.
    powerReceiver = null
  }

  private fun readBattery(context: Context): WritableMap = Arguments.createMap().apply {
    val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    val intent: Intent? = try {
      // Passing a null receiver returns the sticky battery intent without registering anything.
      context.registerReceiver(null, filter)
    } catch (t: Throwable) {
      Log.w("DeviceTelemetry", "Battery sticky intent unavailable: ${t.message}")
      null
    }

    val levelFromIntent: Int? = intent?.let { i ->
      val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
      // The level is converted to a percentage with integer division, for example level 45 of
      // scale 50 gives 90. A missing extra defaults to -1 and yields null.
      if (level >= 0 && scale > 0) (level * 100) / scale else null
    }
    // The BatteryManager capacity is consulted only when the intent gave no usable level, and
    // values outside 0..100 are discarded.
    val levelFromManager: Int? = if (levelFromIntent == null) {
      val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
      val v = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
      if (v in 0..100) v else null
    } else null

    val finalLevel = levelFromIntent ?: levelFromManager
    putIntOrNull(this, "level", finalLevel)

    if (intent != null) {
      val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
      // A full battery also counts as charging.
      putBoolean(
        "isCharging",
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
          status == BatteryManager.BATTERY_STATUS_FULL,
      )

      // An unplugged device reports 0, and any unlisted plug type also maps to null.
      when (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
        BatteryManager.BATTERY_PLUGGED_AC -> putString("plugged", "ac")
        BatteryManager.BATTERY_PLUGGED_USB -> putString("plugged", "usb")
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> putString("plugged", "wireless")
        else -> putNull("plugged")
      }

      val tempRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
      // The extra is in tenths of a degree, so 312 becomes 31.2 °C; Int.MIN_VALUE marks it as
      // absent.
      if (tempRaw != Int.MIN_VALUE) putDouble("temperatureC", tempRaw / 10.0) else putNull("temperatureC")
    } else {
      putNull("isCharging")
      putNull("plugged")
      putNull("temperatureC")
    }
  }

  private fun readThermal(context: Context): WritableMap = Arguments.createMap().apply {
    // currentThermalStatus needs API 29 (Q), so older devices always report a null status.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
      val status = pm?.let {
        try { it.currentThermalStatus } catch (_: Throwable) { null }
      }
      val label = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> null
      }
      if (label != null) putString("status", label) else putNull("status")
    } else {
      putNull("status")
    }
  }

  private fun readNetwork(context: Context): WritableMap = Arguments.createMap().apply {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val network = cm?.activeNetwork
    val caps = if (network != null) cm?.getNetworkCapabilities(network) else null

    // A missing manager gives type "unknown", and no active network or capabilities gives "none";
    // signalLevel is null in both cases.
    if (cm == null) {
      putString("type", "unknown")
      putNull("signalLevel")
      return@apply
    }

    if (network == null || caps == null) {
      putString("type", "none")
      putNull("signalLevel")
      return@apply
    }

    when {
      // Wi-Fi is checked first, so a network reporting several transports is labelled wifi.
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
        putString("type", "wifi")
        putIntOrNull(this, "signalLevel", readWifiLevel(context))
      }
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
        putString("type", "cellular")
        putIntOrNull(this, "signalLevel", readCellularLevel(caps))
      }
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
        putString("type", "ethernet")
        putNull("signalLevel")
      }
      else -> {
        putString("type", "unknown")
        putNull("signalLevel")
      }
    }
  }

  private fun readWifiLevel(context: Context): Int? {
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
    val rssi = try { wm.connectionInfo?.rssi } catch (_: Throwable) { null } ?: return null
    // Both sentinel RSSI values are treated as "no reading".
    if (rssi == Int.MIN_VALUE || rssi == -127) return null
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val levels = wm.maxSignalLevel
      // The platform level 0..maxSignalLevel is rescaled to 0..4, for example level 3 of a maximum
      // 6 gives 2. The older branch asks directly for 5 levels, so both paths yield 0..4 like the
      // cellular buckets.
      if (levels <= 0) null else (wm.calculateSignalLevel(rssi) * 4) / levels
    } else {
      @Suppress("DEPRECATION")
      WifiManager.calculateSignalLevel(rssi, 5)
    }
  }

  private fun readCellularLevel(caps: NetworkCapabilities): Int? {
    // NetworkCapabilities.signalStrength needs API 29. Int.MIN_VALUE means the strength is
    // unspecified.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val dbm = caps.signalStrength
    if (dbm == Int.MIN_VALUE) return null
    // Strength is bucketed in 10 dB steps, for example -90 gives 3 and -120 gives 0.
    return when {
      dbm >= -85 -> 4
      dbm >= -95 -> 3
      dbm >= -105 -> 2
      dbm >= -115 -> 1
      else -> 0
    }
  }
}
