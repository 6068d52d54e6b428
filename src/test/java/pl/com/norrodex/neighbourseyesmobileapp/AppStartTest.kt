/*
 * Launches the app under Robolectric through JsSide and checks start-up: every package's modules
 * exist, the Manrope font and the logger are set up, and the main component runs. It also checks
 * that the splash screen waits for JavaScript or a 4 s timeout, and that back keeps the activity
 * alive.
 */
package pl.com.norrodex.neighbourseyesmobileapp

import android.view.View
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import pl.com.norrodex.neighbourseyesmobileapp.splash.AppSplashModule
import splash.SplashController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * SplashController is a process-wide object, so its ready flag is cleared before each test to
     * keep one test's hide from leaking into the next.
     */
    @Before
    fun notReady() = SplashController.hide(false)

    @Test
    fun `launch creates every package's modules, the font, the logger and runs the main component`() {
        val js = JsSide()
        for (name in listOf("AppSplash", "MonitoringService", "DeviceTelemetry", "MotionDetection", "SnapshotCapture", "WebRTCModule")) {
            assertNotNull(name, js.context.getNativeModule(name))
        }
        assertNotNull(ReactFontManager.getInstance().customTypefaces["Manrope"])
        assertTrue(ShadowLog.getLogsForTag("AppLogger").isNotEmpty())
        // The first argument of runApplication is the main component's name.
        assertEquals("NeighborsEye", js.calls.single { it.first == "AppRegistry.runApplication" }.second[0])
    }

    /**
     * dispatchOnPreDraw returns true when a listener cancels the draw, which here means the splash
     * is still held on screen.
     */
    private fun splashKept(js: JsSide) =
        js.activity.findViewById<View>(android.R.id.content)!!.viewTreeObserver.dispatchOnPreDraw()

    @Test
    fun `splash stays until AppSplash hide`() {
        val js = JsSide()
        assertTrue(splashKept(js))
        js.module<AppSplashModule>("AppSplash").hide()
        assertFalse(splashKept(js))
    }

    @Test
    fun `splash goes after 4 s without JS`() {
        val js = JsSide()
        // 3,900 ms is just under the 4 s limit; the next 100 ms reaches it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_900))
        assertTrue(splashKept(js))
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        assertFalse(splashKept(js))
    }

    @Test
    fun `back moves the task to the back instead of finishing`() {
        val js = JsSide()
        @Suppress("DEPRECATION")
        js.activity.onBackPressed()
        assertFalse(js.activity.isFinishing)
    }
}
