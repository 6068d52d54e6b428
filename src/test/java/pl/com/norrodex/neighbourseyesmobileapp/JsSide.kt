/*
 * Boots the app and stands in for JavaScript. JsSide records every call the native side makes into
 * JavaScript. Result captures promise outcomes, and map builds bridge maps. frame, camera and show
 * feed synthetic video frames to modules watching a track.
 */
package pl.com.norrodex.neighbourseyesmobileapp

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.oney.WebRTCModule.WebRTCModule
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import org.robolectric.Robolectric

/** Launches the app as Android does and plays the JavaScript side. */
class JsSide {
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    init {
        // Runs before the activity property below is initialised, so calls made during launch are
        // already recorded; each is stored as "module.method" with its arguments.
        ReactApplicationContext.javaScript = { module, method, args -> calls += "$module.$method" to args }
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as MainApplication
    val context: ReactApplicationContext = app.getReactHost().currentReactContext!!

    /**
     * Emitted events appear as calls to a method ending in ".emit", with the event name first and
     * its payload map second.
     */
    fun events(name: String) = calls.filter { it.first.endsWith(".emit") && it.second[0] == name }.map { it.second[1] as ReadableMap }

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String) = context.getNativeModule(name) as T
}

/**
 * Fields are volatile because modules may settle the promise from a worker thread while tests poll
 * the fields later.
 */
class Result : Promise {
    @Volatile var value: Any? = null
    @Volatile var code: String? = null

    override fun resolve(value: Any?) { this.value = value }

    override fun reject(code: String, throwable: Throwable?) { this.code = code }
}

fun call(block: (Result) -> Unit) = Result().also(block)

fun map(vararg pairs: Pair<String, Any?>) = JavaOnlyMap().apply {
    // Any other value must be a Number and is stored as a double, so 300L becomes 300.0; a
    // non-number throws ClassCastException.
    for ((k, v) in pairs) when (v) {
        null -> putNull(k)
        is String -> putString(k, v)
        is Boolean -> putBoolean(k, v)
        is Int -> putInt(k, v)
        else -> putDouble(k, (v as Number).toDouble())
    }
}

/** A w×h I420 frame whose luma at (x, y) is [luma]; chroma grey. */
fun frame(w: Int, h: Int, rotation: Int = 0, luma: (x: Int, y: Int) -> Int): VideoFrame {
    val buffer = JavaI420Buffer.allocate(w, h)
    val y = buffer.dataY
    // Rows lie strideY apart in the buffer; luma is called with column then row, and toByte keeps
    // only the low 8 bits.
    for (r in 0 until h) for (c in 0 until w) y.put(r * buffer.strideY + c, luma(c, r).toByte())
    // Fills U and V from their current position to their limit with 128, the neutral chroma value.
    for (plane in listOf(buffer.dataU, buffer.dataV)) while (plane.hasRemaining()) plane.put(128.toByte())
    return VideoFrame(buffer, rotation, 0)
}

/** The camera: a local video track in WebRTCModule under [trackId]. */
fun JsSide.camera(trackId: String) = VideoTrack().also { module<WebRTCModule>("WebRTCModule").addLocalTrack(trackId, it) }

fun VideoTrack.show(frame: VideoFrame) {
    // Releases the reference that frame() created once delivery returns.
    deliverFrame(frame)
    frame.release()
}
