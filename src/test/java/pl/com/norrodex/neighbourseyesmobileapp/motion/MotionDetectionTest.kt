/*
 * Feeds synthetic frames through a camera track to MotionDetectionModule and reads motionDetected
 * events from the recorded JavaScript calls. Each frame is 320×240 with two luma levels. The
 * changed share, the sensitivity and a 40 percent ceiling decide whether a frame counts as motion.
 */
package pl.com.norrodex.neighbourseyesmobileapp.motion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.com.norrodex.neighbourseyesmobileapp.JsSide
import pl.com.norrodex.neighbourseyesmobileapp.call
import pl.com.norrodex.neighbourseyesmobileapp.camera
import pl.com.norrodex.neighbourseyesmobileapp.frame
import pl.com.norrodex.neighbourseyesmobileapp.map
import pl.com.norrodex.neighbourseyesmobileapp.show

@RunWith(RobolectricTestRunner::class)
class MotionDetectionTest {
    private val js = JsSide()
    private val motion = js.module<MotionDetectionModule>("MotionDetection")
    private val track = js.camera("cam0")

    /** A scene of luma [base] whose first [share] of pixels (row-major) show [changed]. */
    private fun scene(share: Double, base: Int, changed: Int = 250 - base) =
        frame(320, 240) { x, y -> if (y * 320 + x < share * 320 * 240) changed else base }

    // The detector samples at most every 125 ms.
    private fun shows(vararg share: Double, base: Int = 50) = share.forEach { Thread.sleep(130); track.show(scene(it, base)) }

    private fun motions() = js.events("motionDetected").map { it.getDouble("changedPixelsPct") }

    @Test
    fun `a changed scene is reported once with its changed share, and not after stop`() {
        // Frames shown after stop produce no events.
        assertEquals(true, call { motion.start(map("trackId" to "cam0"), it) }.value)
        shows(0.0)
        call { motion.stop(it) }
        shows(0.1)
        assertEquals(emptyList<Double>(), motions())

        call { motion.start(map("trackId" to "cam0"), it) }
        shows(0.0, 0.1, 0.3)
        // Only the 10 percent frame is reported; the 30 percent frame after it gives no second
        // event.
        assertEquals(10.0, motions().single(), 0.01)
        assertTrue(js.events("motionDetected")[0].getDouble("detectedAtMs") > 0)
    }

    @Test
    fun `changes under the sensitivity's share or over 40 percent are not motion`() {
        call { motion.start(map("trackId" to "cam0", "sensitivity" to "medium"), it) }
        shows(0.0, 0.02)
        // An all-200 frame after a mostly-50 frame changes 98 percent of pixels, which is over the
        // 40 percent ceiling.
        shows(0.0, base = 200)
        assertEquals(emptyList<Double>(), motions())

        call { motion.updateConfig(map("sensitivity" to "high", "nightMode" to false), it) }
        // After the all-200 frame, 2 percent of pixels drop to 50; medium ignored a 2 percent
        // change, but high reports it as 2.0.
        shows(0.02, base = 200)
        assertEquals(2.0, motions().single(), 0.01)
    }

    @Test
    fun `start rejects a missing or unknown track`() {
        // The empty map lacks trackId, and "nope" names no track registered in WebRTCModule.
        assertEquals("ERR_MOTION_START", call { motion.start(map(), it) }.code)
        assertEquals("ERR_MOTION_START", call { motion.start(map("trackId" to "nope"), it) }.code)
    }
}
