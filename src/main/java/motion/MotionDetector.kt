/*
 * Attaches a VideoSink to a WebRTC track and reports motion by comparing downsampled luma grids
 * from successive sampled frames. Frames go through processFrame, which samples at most every 125
 * ms and compares each grid with the one before. It calls onMotion with the changed-pixel
 * percentage only when the ratio is between minRatio and 0.4 and 30 s have passed since the last
 * report. start, stop and updateSensitivity share a lock, but processFrame runs on the frame
 * delivery thread without it; the running flag and volatile thresholds carry changes across to it.
 */
package motion

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Samples an incoming video track and flags motion based on frame-to-frame
 * luma difference.
 */
class MotionDetector(
    private val onMotion: (changedPercent: Double) -> Unit
) {

    private var track: VideoTrack? = null
    private var sink: VideoSink? = null

    @Volatile
    private var previousLuma: ByteArray? = null
    private var lastSampleTime = 0L
    private var lastMotionTime = 0L

    private val running = AtomicBoolean(false)

    @Volatile
    private var pixelThreshold = 25

    @Volatile
    private var minRatio = 0.03

    /**
     * Sensitivity is matched case-insensitively, and unknown values fall back to the 0.03 default.
     */
    private fun applySensitivity(sensitivity: String, nightMode: Boolean) {
        minRatio = when (sensitivity.lowercase()) {
            "low" -> 0.06
            "high" -> 0.015
            else -> 0.03
        }
        pixelThreshold = if (nightMode) 40 else 25
    }

    // Downsamples the Y plane to a 320x240 grid by nearest-neighbour sampling.
    private fun extractLumaGrid(frame: VideoFrame): ByteArray? {
        // Past this line, finally releases the buffer on every path, including the size check
        // return.
        val buffer: VideoFrame.I420Buffer = frame.buffer.toI420() ?: return null
        try {
            val w = buffer.width
            val h = buffer.height
            if (w <= 0 || h <= 0) return null

            val gridW = 320
            val gridH = 240
            val length = gridW * gridH

            val luma = ByteArray(length)
            val dataY = buffer.dataY
            val strideY = buffer.strideY

            var y = 0
            while (y < gridH) {
                // Example: for a 1280x720 frame, y=120 reads source row 120*720/240 = 360, and
                // x=160 reads column 160*1280/320 = 640.
                val srcY = (y * h) / gridH
                // Rows are addressed by strideY rather than width, because plane rows may be
                // padded.
                val srcRow = srcY * strideY
                val dstRow = y * gridW
                var x = 0
                while (x < gridW) {
                    val srcX = (x * w) / gridW
                    luma[dstRow + x] = dataY[srcRow + srcX]
                    x++
                }
                y++
            }
            return luma
        } catch (t: Throwable) {
            Log.w(TAG, "extractLumaGrid failed: ${t.message}")
            return null
        } finally {
            buffer.release()
        }
    }

    private fun processFrame(frame: VideoFrame) {
        if (!running.get()) return

        val now = System.nanoTime()
        if (now - lastSampleTime < 125_000_000L) {
            return
        }
        lastSampleTime = now

        val luma = extractLumaGrid(frame) ?: return
        val length = luma.size

        val prev = previousLuma
        // The grid is stored before comparing, so the first sample after start only primes the
        // comparison.
        previousLuma = luma

        if (prev == null || prev.size != luma.size) return

        val threshold = pixelThreshold
        var changed = 0
        var i = 0
        while (i < length) {
            // Masking with 0xFF turns signed bytes into 0..255 before subtracting.
            val diff = kotlin.math.abs((luma[i].toInt() and 0xFF) - (prev[i].toInt() and 0xFF))
            if (diff > threshold) changed++
            i++
        }

        // Example: 3000 of 76800 cells changed gives about 0.039, which passes the default 0.03
        // but not the "low" 0.06.
        val ratio = changed.toDouble() / length.toDouble()
        if (ratio < minRatio) return
        if (ratio > 0.4) return

        // During the 30 s cooldown, previousLuma still advances, so comparisons stay frame to
        // frame.
        if (now - lastMotionTime < 30_000_000_000L) return
        lastMotionTime = now

        val changedPercent = ratio * 100.0
        Log.i(TAG, "Motion detected changed=${"%.1f".format(changedPercent)}%")
        try {
            // Exceptions from the callback are logged here rather than thrown out of the sink.
            onMotion(changedPercent)
        } catch (t: Throwable) {
            Log.w(TAG, "onMotion callback failed: ${t.message}")
        }
    }

    private fun detach() {
        // running is cleared first, so frames still arriving return at once.
        running.set(false)
        val s = sink
        if (s != null) {
            try {
                track?.removeSink(s)
            } catch (t: Throwable) {
                Log.w(TAG, "removeSink failed: ${t.message}")
            }
        }
        sink = null
        track = null
        previousLuma = null
    }

    @Synchronized
    fun start(track: VideoTrack, sensitivity: String, nightMode: Boolean) {
        // Removes any sink from an earlier start before binding the new track.
        detach()
        applySensitivity(sensitivity, nightMode)

        this.track = track
        previousLuma = null
        lastSampleTime = 0L
        lastMotionTime = 0L

        val newSink = VideoSink { frame -> processFrame(frame) }
        sink = newSink
        track.addSink(newSink)
        running.set(true)

        Log.i(TAG, "MotionDetector started sensitivity=$sensitivity nightMode=$nightMode pixelThreshold=$pixelThreshold minRatio=$minRatio")
    }

    @Synchronized
    fun stop() {
        detach()
        Log.i(TAG, "MotionDetector stopped")
    }

    @Synchronized
    fun updateSensitivity(sensitivity: String, nightMode: Boolean) {
        applySensitivity(sensitivity, nightMode)
        Log.i(TAG, "MotionDetector config updated sensitivity=$sensitivity nightMode=$nightMode")
    }

    companion object {
        private const val TAG = "MotionDetector"
    }
}
