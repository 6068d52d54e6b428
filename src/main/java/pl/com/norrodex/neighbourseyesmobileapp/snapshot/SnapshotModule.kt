/*
 * Bridges JavaScript calls to one SnapshotCapture that periodically takes JPEG frames from a local
 * WebRTC video track and also serves on-demand captures. start checks the options, resolves the
 * track through the WebRTC module and passes the track, facility, endpoint, tokens, context and
 * interval to the capture. updateTokens writes the tokens the capture holds and getTokens reads
 * them. Token changes made by the capture flow back to JavaScript through two callbacks that
 * become events. Every bridge method turns an exception into a rejected promise with its own code.
 */
package pl.com.norrodex.neighbourseyesmobileapp.snapshot

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.WebRTCModule
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/**
 * NativeModule that starts/stops periodic JPEG snapshot capture for a given
 * VideoTrack. Module name: "SnapshotCapture".
 *
 * API:
 *   start({ trackId, facilityId, apiUrl, jwt, refreshToken?, intervalMs? })
 *     -> Promise<true>
 *   stop()                                                      -> Promise<true>
 *   updateTokens({ jwt, refreshToken })                         -> Promise<true>
 *   captureJpeg({ maxWidth?, quality? })                        -> Promise<String | null>
 *   getTokens()                                                 -> Promise<{ jwt, refreshToken }>
 *
 * Events:
 *   'snapshotTokensRefreshed' - { authToken, refreshToken }
 *   'snapshotTokenRefreshFailed' - {} (no payload)
 */
class SnapshotModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  /**
   * Created once per module instance; these two lambdas are the only path by which the capture's
   * token refreshes and final refresh failures reach JavaScript.
   */
  private val capture = SnapshotCapture(
    onTokensRefreshed = { newJwt, newRefresh ->
      emitTokensRefreshed(newJwt, newRefresh)
    },
    onTokenRefreshDead = {
      emitTokenRefreshFailed()
    },
  )

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    try {
      val trackId = requireString(options, "trackId")
      val facilityId = requireString(options, "facilityId")
      val apiUrl = requireString(options, "apiUrl")
      val jwt = requireString(options, "jwt")
      // The refresh token is optional, and an absent or null value becomes an empty string.
      val refreshToken = if (options.hasKey("refreshToken") && !options.isNull("refreshToken"))
        options.getString("refreshToken") ?: "" else ""
      // JS numbers arrive as doubles, so toLong truncates: 1500.9 becomes 1500 ms. Without the
      // key, the interval is 10 000 ms.
      val intervalMs: Long = if (options.hasKey("intervalMs"))
        options.getDouble("intervalMs").toLong()
      else
        DEFAULT_INTERVAL_MS

      // Unknown ids, non-video tracks and a missing WebRTC module all end here as
      // ERR_SNAPSHOT_START, and capture.start is never reached.
      val track = resolveVideoTrack(trackId)
        ?: throw IllegalStateException("VideoTrack '$trackId' not found in WebRTCModule registry")

      capture.start(track, facilityId, apiUrl, jwt, refreshToken, reactApplicationContext, intervalMs)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_START, e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      capture.stop()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_STOP, e)
    }
  }

  @ReactMethod
  fun updateTokens(options: ReadableMap, promise: Promise) {
    try {
      // Any token left out is sent as an empty string, so updateTokens({ jwt: "x" }) passes an
      // empty refresh token.
      val jwt = if (options.hasKey("jwt") && !options.isNull("jwt"))
        options.getString("jwt") ?: "" else ""
      val refreshToken = if (options.hasKey("refreshToken") && !options.isNull("refreshToken"))
        options.getString("refreshToken") ?: "" else ""
      capture.updateTokens(jwt, refreshToken)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(ERR_UPDATE, e)
    }
  }

  @ReactMethod
  fun captureJpeg(options: ReadableMap, promise: Promise) {
    try {
      // Defaults of 640 and 70 apply only when the key is absent.
      val maxWidth = if (options.hasKey("maxWidth")) options.getInt("maxWidth") else DEFAULT_CAPTURE_WIDTH
      val quality = if (options.hasKey("quality")) options.getInt("quality") else DEFAULT_CAPTURE_QUALITY
      val jpeg = capture.captureLatestJpeg(maxWidth, quality)
      // NO_WRAP keeps the output on one line, so a 30 000-byte JPEG becomes 40 000 characters. A
      // null capture resolves the promise with null instead of rejecting it.
      promise.resolve(jpeg?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
    } catch (e: Exception) {
      promise.reject(ERR_CAPTURE, e)
    }
  }

  /**
   * React Native's JS event emitter calls this and removeListeners as subscriptions change; emits
   * are unconditional, so no count is kept.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Intentionally empty
  }

  @ReactMethod
  fun getTokens(promise: Promise) {
    try {
      // Failures here reuse the ERR_SNAPSHOT_UPDATE_TOKENS code.
      val (jwt, refresh) = capture.currentTokens()
      val map = Arguments.createMap().apply {
        putString("jwt", jwt)
        putString("refreshToken", refresh)
      }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject(ERR_UPDATE, e)
    }
  }

  private fun emitTokensRefreshed(newJwt: String, newRefresh: String) {
    try {
      val payload = Arguments.createMap().apply {
        // Listeners read the new token under authToken here, while getTokens returns it under jwt.
        putString("authToken", newJwt)
        putString("refreshToken", newRefresh)
      }
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_TOKENS_REFRESHED, payload)
    } catch (e: Throwable) {
      Log.w("SnapshotCapture", "Emit snapshotTokensRefreshed failed: ${e.message}")
    }
  }

  private fun emitTokenRefreshFailed() {
    try {
      // The event carries no data, so an empty map is sent, and a failed emit is only logged.
      val payload = Arguments.createMap()
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_TOKEN_REFRESH_FAILED, payload)
    } catch (e: Throwable) {
      Log.w("SnapshotCapture", "Emit snapshotTokenRefreshFailed failed: ${e.message}")
    }
  }

  // Looks up the local track through WebRTCModule's non-public
  // getLocalTrack(String) via reflection.
  private fun resolveVideoTrack(trackId: String): VideoTrack? {
    // A missing WebRTC module gives null, which start reports as a track that was not found.
    val webRtcModule: WebRTCModule? =
      reactApplicationContext.getNativeModule(WebRTCModule::class.java)
    if (webRtcModule == null) return null

    val m = WebRTCModule::class.java.getDeclaredMethod(
      "getLocalTrack",
      String::class.java
    )
    m.isAccessible = true
    val track = m.invoke(webRtcModule, trackId)
    // An audio track passes the MediaStreamTrack check but fails the VideoTrack cast, so it
    // returns null.
    return if (track is MediaStreamTrack) track as? VideoTrack else null
  }

  /**
   * The exception names the key, and that message reaches JS through start's rejection.
   */
  private fun requireString(map: ReadableMap, key: String): String {
    if (!map.hasKey(key) || map.isNull(key)) {
      throw IllegalArgumentException("Missing required option: $key")
    }
    return map.getString(key) ?: throw IllegalArgumentException("Option '$key' must be a string")
  }

  companion object {
    /**
     * JS looks the module up by this name, and it subscribes to the two events by the constants
     * below.
     */
    const val MODULE_NAME = "SnapshotCapture"
    const val EVENT_TOKENS_REFRESHED = "snapshotTokensRefreshed"
    const val EVENT_TOKEN_REFRESH_FAILED = "snapshotTokenRefreshFailed"

    private const val DEFAULT_INTERVAL_MS = 10_000L
    private const val DEFAULT_CAPTURE_WIDTH = 640
    private const val DEFAULT_CAPTURE_QUALITY = 70

    private const val ERR_START = "ERR_SNAPSHOT_START"
    private const val ERR_STOP = "ERR_SNAPSHOT_STOP"
    private const val ERR_UPDATE = "ERR_SNAPSHOT_UPDATE_TOKENS"
    private const val ERR_CAPTURE = "ERR_SNAPSHOT_CAPTURE"
  }
}
