/*
 * Bridges JavaScript calls to one MotionDetector that watches a local WebRTC video track and sends
 * each motion reading back to JavaScript as an event. start reads the options, finds the
 * VideoTrack by id through the WebRTC module and hands it to the detector, while updateConfig and
 * stop act on that same detector. The detector's callback is the only source of emitted events.
 * Every bridge method turns an exception into a rejected promise with its own code instead of
 * throwing across the bridge.
 */
package pl.com.norrodex.neighbourseyesmobileapp.motion

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.WebRTCModule
import motion.MotionDetector
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/**
 * NativeModule exposing on-device motion detection to React Native.
 * Module name: "MotionDetection".
 *
 *   start({ trackId, sensitivity, nightMode })  -> Promise<true>
 *   stop()                                       -> Promise<true>
 *   updateConfig({ sensitivity, nightMode })    -> Promise<true>
 *
 * Event: 'motionDetected' - { changedPixelsPct, detectedAtMs }
 *
 * Start failure: if the VideoTrack can't be resolved, rejects with
 * 'ERR_MOTION_START'.
 */
class MotionDetectionModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /**
   * Built once per module instance, so start, stop and updateConfig all drive the same detector.
   */
  private val detector = MotionDetector { pct -> emitMotion(pct) }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    try {
      // A missing or null trackId throws here, so the promise is rejected as ERR_MOTION_START
      // before any track lookup.
      val trackId = requireString(options, "trackId")
      val sensitivity = optString(options, "sensitivity", DEFAULT_SENSITIVITY)
      val nightMode = optBoolean(options, "nightMode", false)

      // A null result covers a missing WebRTC module, an unknown id and a non-video track;
      // reflection errors from the lookup are caught below too.
      val track = resolveVideoTrack(trackId)
        ?: throw IllegalStateException("VideoTrack '$trackId' not found in WebRTCModule registry")

      detector.start(track, sensitivity, nightMode)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_START, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      detector.stop()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_STOP, e)
    }
  }

  @ReactMethod
  fun updateConfig(options: ReadableMap, promise: Promise) {
    try {
      // Absent keys fall back to the defaults, not to the current settings, so updateConfig({
      // nightMode: true }) also resets sensitivity to "medium".
      val sensitivity = optString(options, "sensitivity", DEFAULT_SENSITIVITY)
      val nightMode = optBoolean(options, "nightMode", false)

      detector.updateSensitivity(sensitivity, nightMode)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_UPDATE, e)
    }
  }

  /**
   * React Native's JS event emitter calls this and removeListeners as subscriptions change; emits
   * here are unconditional, so no count is kept.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Intentionally empty
  }

  private fun emitMotion(changedPixelsPct: Double) {
    // Throwable is caught so that a failed emit is only logged and never reaches the detector's
    // callback.
    try {
      val payload: WritableMap = Arguments.createMap().apply {
        putDouble("changedPixelsPct", changedPixelsPct)
        // Wall-clock epoch milliseconds are sent as a double because bridge maps have no long
        // type.
        putDouble("detectedAtMs", System.currentTimeMillis().toDouble())
      }
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_MOTION_DETECTED, payload)
    } catch (e: Throwable) {
      Log.w("MotionDetection", "Emit motionDetected failed: ${e.message}")
    }
  }

  // Looks up the local track through WebRTCModule's non-public
  // getLocalTrack(String) via reflection.
  private fun resolveVideoTrack(trackId: String): VideoTrack? {
    val webRtcModule: WebRTCModule? = reactApplicationContext.getNativeModule(WebRTCModule::class.java)
    if (webRtcModule == null) return null

    val m = WebRTCModule::class.java.getDeclaredMethod(
      "getLocalTrack",
      String::class.java
    )
    m.isAccessible = true
    val track = m.invoke(webRtcModule, trackId)
    // An audio track passes the MediaStreamTrack check but fails the VideoTrack cast, so it yields
    // null like an unknown id.
    return if (track is MediaStreamTrack) track as? VideoTrack else null
  }

  private fun optBoolean(map: ReadableMap, key: String, default: Boolean): Boolean {
    // An absent key and an explicit null both give the default.
    if (!map.hasKey(key) || map.isNull(key)) return default
    return map.getBoolean(key)
  }

  private fun optString(map: ReadableMap, key: String, default: String): String {
    if (!map.hasKey(key) || map.isNull(key)) return default
    return map.getString(key) ?: default
  }

  private fun requireString(map: ReadableMap, key: String): String {
    if (!map.hasKey(key) || map.isNull(key)) {
      throw IllegalArgumentException("Missing required option: $key")
    }
    return map.getString(key) ?: throw IllegalArgumentException("Option '$key' must be a string")
  }

  companion object {
    /**
     * JS looks the module up by this name and subscribes to the event by the constant below, so
     * both must match.
     */
    const val MODULE_NAME = "MotionDetection"
    const val EVENT_MOTION_DETECTED = "motionDetected"

    private const val DEFAULT_SENSITIVITY = "medium"

    private const val ERR_START = "ERR_MOTION_START"
    private const val ERR_STOP = "ERR_MOTION_STOP"
    private const val ERR_UPDATE = "ERR_MOTION_UPDATE_CONFIG"
  }
}
