/*
 * Checks DeviceTelemetryModule against values planted in Robolectric shadows. readNow turns the
 * battery broadcast, thermal status, active network and build data into a nested map. start emits
 * deviceStatus events on a worker thread: once at start, then on a timer and on power broadcasts,
 * until stop. Destroying the React host ends that worker.
 */
package pl.com.norrodex.neighbourseyesmobileapp.telemetry

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import pl.com.norrodex.neighbourseyesmobileapp.JsSide
import pl.com.norrodex.neighbourseyesmobileapp.call
import pl.com.norrodex.neighbourseyesmobileapp.map
import com.facebook.react.bridge.ReadableMap
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceTelemetryTest {
    private val js = JsSide()
    private val telemetry = js.module<DeviceTelemetryModule>("DeviceTelemetry")

    private fun readNow() = (call { telemetry.readNow(it) }.value as ReadableMap).toHashMap()

    @Test
    fun `readNow reports battery, thermal, cellular network and device as the system gives them`() {
        // Sticky, so a later query for this action returns it without a receiver registered
        // beforehand.
        js.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315),
        )
        shadowOf(js.app.getSystemService(Context.POWER_SERVICE) as PowerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        val connectivity = js.app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        caps.setSignalStrength(-100)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)

        val status = readNow()
        // Level 45 of scale 50 gives 90 percent; status full counts as charging; 315 tenths of a
        // degree gives 31.5 °C.
        assertEquals(mapOf("level" to 90, "isCharging" to true, "plugged" to "usb", "temperatureC" to 31.5), status["battery"])
        assertEquals(mapOf("status" to "severe"), status["thermal"])
        // Cellular transport with signal strength -100 is expected to read as type cellular with
        // signal level 2.
        assertEquals(mapOf("type" to "cellular", "signalLevel" to 2), status["network"])
        assertEquals(mapOf("model" to android.os.Build.MODEL, "appVersion" to "1.31.1"), status["device"])
        assertTrue(status["sampledAtMs"] as Double > 0)
    }

    @Test
    fun `missing readings are null and no active network is none`() {
        shadowOf(js.app.getSystemService(ConnectivityManager::class.java)!!).setActiveNetworkInfo(null)
        val status = readNow()
        // This test sends no battery broadcast, so every battery field is null rather than zero.
        assertEquals(mapOf("level" to null, "isCharging" to null, "plugged" to null, "temperatureC" to null), status["battery"])
        assertEquals(mapOf("type" to "none", "signalLevel" to null), status["network"])
    }

    private fun statuses(expected: Int): Int {
        // Runs work queued on the main looper that is due by the shadow clock, such as delayed
        // tasks and broadcast delivery, then gives the worker 300 ms to emit.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        return js.events("deviceStatus").size.also { assertEquals(expected, it) }
    }

    @Test
    fun `start emits at once, at the clamped interval and on power changes until stop, and invalidate ends the worker`() {
        // 5000 ms is below the allowed range: the next timed event comes only at 15,000 ms, so the
        // interval is raised to 15 s.
        call { telemetry.start(map("intervalMs" to 5000), it) }
        // One event is emitted at once on start.
        statuses(1)
        ShadowSystemClock.advanceBy(Duration.ofMillis(14_900))
        statuses(1)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        // 14,900 + 100 = 15,000 ms, the raised interval.
        statuses(2)
        js.app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // A power broadcast adds one event outside the timer.
        statuses(3)

        call { telemetry.stop(it) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(60_000))
        js.app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        // After stop, neither 60 s of clock time nor a power broadcast emits anything.
        statuses(3)

        // The worker is found by its thread name, DeviceTelemetry.
        fun workers() = Thread.getAllStackTraces().keys.count { it.name == "DeviceTelemetry" && it.isAlive }
        val before = workers()
        js.app.getReactHost().destroy()
        Thread.sleep(300)
        // Destroying the React host ends exactly one worker thread.
        assertEquals(before - 1, workers())
    }
}
