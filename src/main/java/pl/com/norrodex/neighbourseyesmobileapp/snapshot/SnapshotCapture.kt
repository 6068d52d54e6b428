package pl.com.norrodex.neighbourseyesmobileapp.snapshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.PowerManager
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Captures and uploads JPEG snapshots of a WebRTC video track.
 *
 * Threading model:
 *  - WebRTC delivers VideoFrames on internal threads. The sink stores a heap
 *    copy of each incoming frame in `latestFrameRef`; the worker retains and
 *    releases it while encoding.
 *  - A single-threaded ScheduledExecutorService drives the upload loop.
 */
class SnapshotCapture(
  /**
   * Called when the access+refresh token pair is refreshed natively (401
   * retry path) so the host can persist the rotated pair.
   */
  private val onTokensRefreshed: ((accessToken: String, refreshToken: String) -> Unit)? = null,

  /**
   * Called when /api/refreshToken rejects the refresh token (401/403).
   */
  private val onTokenRefreshDead: (() -> Unit)? = null,
) {
  // Volatile because the worker thread reads these while start(),
  // updateTokens() and refreshTokens() write them.
  @Volatile private var accessToken: String = ""
  @Volatile private var refreshToken: String = ""
  @Volatile private var apiUrl: String = ""

  // Cleared in stopInternal().
  private var executor: ScheduledExecutorService? = null
  private var wakeLock: PowerManager.WakeLock? = null

  // Latest I420 frame from the WebRTC sink, heap-allocated and refcount-owned.
  // Swapped under frameLock; the worker reads under retain/release.
  private val latestFrameRef = AtomicReference<VideoFrame?>(null)

  // What we registered as the sink + the track it's attached to, so the sink
  // can be removed again on stop.
  private var attachedTrack: VideoTrack? = null
  private var sink: VideoSink? = null

  // Refresh token the server rejected. While it is still the current one,
  // uploads are skipped; updateTokens() with a different refresh token
  // clears it.
  @Volatile private var deadRefreshToken: String? = null
  private var deadSkipCount: Int = 0

  /**
   * Executes a single capture+upload attempt. Each failure is logged and
   * swallowed so the next tick still fires.
   */
  private fun captureAndUploadOnce(facilityId: String) {
    try {
      // The frame is released in the finally before the upload, so no frame buffer is held during
      // the network calls, and a failed encode still releases it.
      val frame = retainLatestFrame() ?: return
      val jpeg = try {
        frameToJpeg(frame, JPEG_QUALITY)
      } finally {
        frame.release()
      }
      if (jpeg == null) return

      uploadWithRefreshRetry(facilityId, jpeg)

      // Re-acquire the wake lock if it is no longer held.
      val wl = wakeLock
      if (wl != null && !wl.isHeld) {
        wl.acquire(WAKE_LOCK_TIMEOUT_MS)
      }
    } catch (t: Throwable) {
      Log.w(TAG, "Capture/upload cycle failed: ${t.message}", t)
    }
  }

  /**
   * Encodes the frame as a JPEG, rotated upright when the frame carries a
   * rotation.
   */
  private fun frameToJpeg(frame: VideoFrame, quality: Int): ByteArray? {
    // toI420() hands back its own reference, released in the finally on every return path.
    val i420 = frame.buffer.toI420() ?: return null
    try {
      val w = i420.width
      val h = i420.height
      if (w <= 0 || h <= 0) return null

      // Pure-Java conversion to NV21 for YuvImage.
      val nv21 = i420ToNv21(i420)
      val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
      val out = ByteArrayOutputStream()
      yuv.compressToJpeg(Rect(0, 0, w, h), quality, out)
      val jpeg = out.toByteArray()

      // Rotate if WebRTC tells us the frame isn't at its natural
      // orientation.
      val rot = frame.rotation
      if (rot == 0) return jpeg
      // If the JPEG can't be decoded, the unrotated image is returned rather than nothing.
      val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
      val m = Matrix().apply { postRotate(rot.toFloat()) }
      val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
      val rotOut = ByteArrayOutputStream()
      rotated.compress(Bitmap.CompressFormat.JPEG, quality, rotOut)
      val rotatedJpeg = rotOut.toByteArray()
      // createBitmap may return the source bitmap itself, and recycling that one twice has to be
      // avoided.
      if (rotated !== bmp) bmp.recycle()
      rotated.recycle()
      return rotatedJpeg
    } finally {
      i420.release()
    }
  }

  /**
   * I420 (separate U/V planes, possibly strided) -> NV21 (interleaved VU),
   * the input format used for android.graphics.YuvImage.
   */
  private fun i420ToNv21(buf: VideoFrame.I420Buffer): ByteArray {
    val w = buf.width
    val h = buf.height
    // NV21 is a full Y plane followed by interleaved VU at quarter resolution. For 640x480, ySize
    // is 307200 and out is 460800 bytes.
    val ySize = w * h
    val out = ByteArray(ySize + (ySize shr 1))

    val yBuf = buf.dataY
    val yStride = buf.strideY
    for (r in 0 until h) {
      // Rows are copied one at a time so stride padding past w is dropped.
      yBuf.position(r * yStride)
      yBuf.get(out, r * w, w)
    }

    val uBuf = buf.dataU
    val vBuf = buf.dataV
    val uStride = buf.strideU
    val vStride = buf.strideV
    val cW = w shr 1
    val cH = h shr 1
    for (r in 0 until cH) {
      for (c in 0 until cW) {
        // Each chroma row starts at a multiple of the full width.
        val dst = r * w + ySize + c * 2
        out[dst] = vBuf.get(r * vStride + c)  // V first (NV21)
        out[dst + 1] = uBuf.get(r * uStride + c)  // then U
      }
    }
    return out
  }

  private fun isRefreshDead(): Boolean {
    val dead = deadRefreshToken
    // The pause lasts only while the rejected token is still the current one. Any change to
    // refreshToken ends it.
    return dead != null && dead == refreshToken
  }

  private fun refreshTokens(): Boolean {
    val url = URL("${apiUrl}/api/refreshToken")
    val conn = (url.openConnection() as HttpURLConnection)
    return try {
      conn.requestMethod = "POST"
      conn.setRequestProperty("Content-Type", "application/json")
      conn.setRequestProperty("Accept", "application/json")
      conn.doOutput = true
      conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
      conn.readTimeout = HTTP_READ_TIMEOUT_MS

      // updateTokens() may replace refreshToken while this call is in flight.
      val sentRefreshToken = refreshToken
      val body = JSONObject().put("refreshToken", sentRefreshToken).toString()
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

      val code = conn.responseCode
      if (code !in 200..299) {
        // errorStream is null when the server sent no error body. The inputStream fallback may
        // throw for error codes; like a failure while reading the error body, that only loses the
        // body.
        val err = try {
          val errStream: InputStream? = conn.errorStream ?: conn.inputStream
          errStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } catch (t: Throwable) {
          null
        }
        Log.w(TAG, "Refresh non-2xx: $code body=${err?.take(200)}")
        // 401/403 from /api/refreshToken means the server has rejected the
        // refresh token. Mark it dead so uploads pause, and notify the host.
        if (code == 401 || code == 403) {
          deadRefreshToken = sentRefreshToken
          deadSkipCount = 0
          Log.w(
            TAG,
            "Refresh token rejected ($code) — pausing uploads until JS supplies a new pair",
          )
          // Only reached after an actual refresh call (isRefreshDead()
          // short-circuits upstream), so this fires once per dead refresh
          // token.
          try { onTokenRefreshDead?.invoke() } catch (t: Throwable) {
            Log.w(TAG, "onTokenRefreshDead callback failed: ${t.message}")
          }
        }
        return false
      }

      val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      val json = JSONObject(text)
      val newJwt = json.optString("token", "")
      val newRefreshToken = json.optString("refreshToken", "")
      // Both tokens are required, and if either is blank neither is stored.
      if (newJwt.isBlank() || newRefreshToken.isBlank()) {
        // The body may still hold one of the tokens, so only its length is logged.
        Log.w(TAG, "Refresh response missing tokens (bodyLen=${text.length})")
        return false
      }
      // Both fields are set before the callback, and a throwing callback does not turn the refresh
      // into a failure.
      accessToken = newJwt
      refreshToken = newRefreshToken
      Log.i(TAG, "Tokens refreshed natively (newJwtLen=${newJwt.length})")
      // Let the host persist the rotated pair.
      try {
        onTokensRefreshed?.invoke(newJwt, newRefreshToken)
      } catch (t: Throwable) {
        Log.w(TAG, "onTokensRefreshed callback failed: ${t.message}")
      }
      true
    } catch (t: Throwable) {
      Log.w(TAG, "Refresh threw: ${t.message}", t)
      false
    } finally {
      try { conn.disconnect() } catch (t: Throwable) { }
    }
  }

  /**
   * Atomically grabs a retained reference to the current latest frame, or
   * null if no frame has arrived yet. Caller owns the release.
   */
  private fun retainLatestFrame(): VideoFrame? {
    // The retain happens under the same lock the sink uses to swap and release the old frame.
    // Without it, the sink could drop the refcount to zero between get() and retain().
    synchronized(frameLock) {
      val f = latestFrameRef.get() ?: return null
      f.retain()
      return f
    }
  }

  /**
   * Guards latestFrameRef swaps together with the retain in retainLatestFrame().
   */
  private val frameLock = Any()

  /**
   * Scales a JPEG down to [max] pixels wide (aspect preserved); returns the
   * input unchanged if it can't be decoded or is already narrow enough.
   */
  private fun scaleJpegToWidth(jpeg: ByteArray, max: Int, quality: Int): ByteArray {
    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
    // A bitmap already no wider than max is returned as the original bytes, with no re-encode.
    if (bmp.width <= max) { bmp.recycle(); return jpeg }
    // Long arithmetic keeps height * max from overflowing Int. For 1920x1080 with max = 640, newH
    // = 1080 * 640 / 1920 = 360, truncated.
    val newH = (bmp.height.toLong() * max / bmp.width.toLong()).toInt()
    val scaled = Bitmap.createScaledBitmap(bmp, max, newH, true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
    if (scaled !== bmp) bmp.recycle()
    scaled.recycle()
    return out.toByteArray()
  }

  private fun stopInternal() {
    // The executor is stopped first so no tick runs against the fields cleared below.
    executor?.shutdownNow()
    executor = null
    // Removing the sink before clearing latestFrameRef keeps later deliveries from refilling it.
    sink?.let { s -> try { attachedTrack?.removeSink(s) } catch (t: Throwable) { Log.w(TAG, "removeSink failed: ${t.message}") } }
    sink = null
    attachedTrack = null

    synchronized(frameLock) {
      latestFrameRef.getAndSet(null)?.release()
    }

    wakeLock?.let { wl ->
      if (wl.isHeld) {
        try { wl.release() } catch (t: Throwable) { Log.w(TAG, "wakeLock release failed: ${t.message}") }
      }
    }
    wakeLock = null
  }

  private fun upload(facilityId: String, token: String, body: ByteArray): Int {
    val url = "$apiUrl/api/facilities/$facilityId/snapshot"
    val conn = (URL(url).openConnection() as HttpURLConnection)
    return try {
      conn.requestMethod = "POST"
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("Content-Type", "image/jpeg")
      conn.setRequestProperty("Content-Length", body.size.toString())
      conn.doOutput = true
      conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
      conn.readTimeout = HTTP_READ_TIMEOUT_MS
      conn.outputStream.use { it.write(body) }
      val code = conn.responseCode
      if (code !in 200..299) {
        // Read the error body for the log; a failure while reading it only
        // loses the body.
        val err = try {
          val errStream: InputStream? = conn.errorStream ?: conn.inputStream
          errStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        } catch (t: Throwable) {
          null
        }
        Log.w(TAG, "Snapshot upload non-2xx: $code url=$url body=${err?.take(200)}")
      }
      code
    } catch (t: Throwable) {
      Log.w(TAG, "Snapshot upload threw: ${t.message}")
      -1
    } finally {
      try { conn.disconnect() } catch (t: Throwable) { }
    }
  }

  private fun uploadWithRefreshRetry(facilityId: String, body: ByteArray) {
    // The refresh token was rejected: skip uploads until a new pair arrives,
    // logging only every DEAD_LOG_EVERY skipped ticks.
    if (isRefreshDead()) {
      // The post-increment logs at skip counts 0, 30, 60 and so on.
      if (deadSkipCount++ % DEAD_LOG_EVERY == 0) {
        Log.w(TAG, "Snapshot upload paused — refresh token revoked, waiting for new tokens from JS")
      }
      return
    }

    val code = upload(facilityId, accessToken, body)
    // Only a 401 leads to a refresh. Other non-2xx codes were already logged in upload().
    if (code != 401) return

    if (refreshToken.isBlank()) {
      Log.w(TAG, "401 from snapshot endpoint and no refresh token available")
      // Not marked dead — a later updateTokens() with a non-blank refresh
      // token lets this path proceed.
      return
    }

    Log.i(TAG, "401 from snapshot endpoint — attempting token refresh")
    if (!refreshTokens()) {
      Log.w(TAG, "Token refresh failed — snapshot upload will keep returning 401 until JS re-pushes tokens")
      // refreshTokens() marks the token dead on 401/403; other failures
      // (5xx, network) are retried on the next tick.
      return
    }
    // The retry reads accessToken again, which refreshTokens() has just replaced. There is at most
    // one refresh and one retry per tick.
    val retry = upload(facilityId, accessToken, body)
    if (retry in 200..299) {
      Log.i(TAG, "Snapshot retry after refresh succeeded ($retry)")
    } else {
      Log.w(TAG, "Snapshot retry after refresh still non-2xx: $retry")
    }
  }

  /**
   * Captures the most recent frame from the attached track and encodes it
   * as a JPEG, scaled down to [maxWidth] pixels wide (aspect preserved).
   *
   * Returns null when no frame has arrived yet or the frame can't be
   * encoded.
   */
  fun captureLatestJpeg(maxWidth: Int, quality: Int): ByteArray? {
    val frame = retainLatestFrame() ?: return null
    val full = try {
      frameToJpeg(frame, quality)
    } finally {
      frame.release()
    }
    if (full == null) return null
    return scaleJpegToWidth(full, maxWidth, quality)
  }

  /**
   * Returns the current access+refresh token pair.
   */
  @Synchronized
  fun currentTokens(): Pair<String, String> = Pair(accessToken, refreshToken)

  @Synchronized
  fun start(
    track: VideoTrack,
    facilityId: String,
    apiUrl: String,
    jwt: String,
    refreshToken: String,
    context: Context,
    intervalMs: Long,
  ) {
    // Stop any previous lifecycle first — quiet idempotent re-start.
    stopInternal()

    attachedTrack = track
    accessToken = jwt
    this.refreshToken = refreshToken
    // Trimming the trailing slash keeps "/api/..." from being joined as "//api/...".
    this.apiUrl = apiUrl.trimEnd('/')
    deadRefreshToken = null
    deadSkipCount = 0

    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
      // Because the lock is not reference counted, repeated acquire() calls from the worker need
      // only the single release() in stopInternal().
      setReferenceCounted(false)
      acquire(WAKE_LOCK_TIMEOUT_MS)
    }

    val s = VideoSink { frame ->
      // Keep a heap copy of the newest frame and release the previous one.
      copyFrameToHeap(frame)?.let { heapFrame ->
        synchronized(frameLock) {
          latestFrameRef.getAndSet(heapFrame)?.release()
        }
      }
    }
    sink = s
    track.addSink(s)

    // A daemon thread does not keep the process alive on its own.
    val e = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "SnapshotCaptureWorker").apply { isDaemon = true } }
    executor = e
    // With a fixed rate, a tick that runs longer than intervalMs delays the next one and never
    // overlaps it. Ticks before the first frame arrives return early.
    e.scheduleAtFixedRate(
      { captureAndUploadOnce(facilityId) },
      INITIAL_DELAY_MS,
      intervalMs,
      TimeUnit.MILLISECONDS,
    )
    Log.i(
      TAG,
      "SnapshotCapture started for facility=$facilityId interval=${intervalMs}ms " +
        "apiUrl=${this.apiUrl} jwtPrefix=${jwt.take(20)}... jwtLen=${jwt.length} refreshLen=${refreshToken.length}",
    )
  }

  @Synchronized
  fun stop() {
    stopInternal()
    Log.i(TAG, "SnapshotCapture stopped")
  }

  /**
   * Copies an incoming WebRTC frame into a freshly allocated JVM heap I420
   * buffer.
   *
   * The caller owns the returned frame (refCount starts at 1) and must
   * `release()` it when done.
   */
  private fun copyFrameToHeap(frame: VideoFrame): VideoFrame? {
    val src = frame.buffer.toI420() ?: return null
    try {
      val w = src.width
      val h = src.height
      if (w <= 0 || h <= 0) return null

      // VideoFrame takes over this buffer's initial reference, so no separate release of dst is
      // needed.
      val dst = JavaI420Buffer.allocate(w, h)

      // Y plane: w×h
      copyPlaneRespectingStride(src.dataY, src.strideY, dst.dataY, dst.strideY, w, h)
      // Cb (U) plane: (w/2)×(h/2)
      copyPlaneRespectingStride(src.dataU, src.strideU, dst.dataU, dst.strideU, w / 2, h / 2)
      // Cr (V) plane: (w/2)×(h/2)
      copyPlaneRespectingStride(src.dataV, src.strideV, dst.dataV, dst.strideV, w / 2, h / 2)

      return VideoFrame(dst, frame.rotation, frame.timestampNs)
    } catch (t: Throwable) {
      Log.w(TAG, "copyFrameToHeap failed: ${t.message}", t)
      return null
    } finally {
      src.release()
    }
  }

  /**
   * Copies [height] rows of [width] bytes from [src] (stride [srcStride]) to
   * [dst] (stride [dstStride]). Handles strides larger than the visible
   * width.
   */
  private fun copyPlaneRespectingStride(
    src: java.nio.ByteBuffer,
    srcStride: Int,
    dst: java.nio.ByteBuffer,
    dstStride: Int,
    width: Int,
    height: Int,
  ) {
    val row = ByteArray(width)
    for (y in 0 until height) {
      // Absolute row offsets are used, which moves the position of both buffers as a side effect.
      src.position(y * srcStride)
      src.get(row, 0, width)
      dst.position(y * dstStride)
      dst.put(row, 0, width)
    }
  }

  @Synchronized
  fun updateTokens(accessToken: String, refreshToken: String) {
    // Blank arguments keep the current value, so a caller can update just one token.
    if (accessToken.isNotBlank()) {
      this.accessToken = accessToken
    }
    if (refreshToken.isNotBlank()) {
      this.refreshToken = refreshToken
    }
    // Fresh pair received. If it's a DIFFERENT refresh token from the one we
    // saw die, wipe the dead marker so uploads resume. A blank or duplicate
    // of the dead token leaves the markers in place.
    if (
      deadRefreshToken != null &&
        refreshToken.isNotBlank() &&
        refreshToken != deadRefreshToken
    ) {
      deadRefreshToken = null
      deadSkipCount = 0
      Log.i(TAG, "Fresh refresh token received — resuming snapshot uploads")
    }
    Log.i(TAG, "Tokens updated from JS (jwtLen=${accessToken.length})")
  }

  companion object {
    private const val TAG = "SnapshotCapture"
    private const val INITIAL_DELAY_MS = 3_000L
    private const val HTTP_CONNECT_TIMEOUT_MS = 5_000
    private const val HTTP_READ_TIMEOUT_MS = 5_000

    // Wake lock timeout (10 minutes); the worker re-acquires the lock when it
    // is no longer held.
    private const val WAKE_LOCK_TIMEOUT_MS = 10L * 60L * 1000L
    private const val WAKE_LOCK_TAG = "NeighborsEye:SnapshotCapture"
    // While the refresh token is dead, the pause is logged only once every
    // this many skipped ticks.
    private const val DEAD_LOG_EVERY = 30

    // JPEG quality for uploaded snapshots.
    private const val JPEG_QUALITY = 50
  }
}
