/*
 * Drives MonitoringServiceModule as JavaScript would and plays Android's part by hand. start and
 * stop only request services, so the test pulls each started intent from the shadow application
 * and runs it through a ServiceController. It checks the foreground notification and its stop
 * action, the wake lock, and the keep-alive service with its headless task. It also checks the
 * status calls that read ActivityManager, PowerManager and Settings.
 */
package pl.com.norrodex.neighbourseyesmobileapp.monitoring

import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import pl.com.norrodex.neighbourseyesmobileapp.JsSide
import pl.com.norrodex.neighbourseyesmobileapp.call
import pl.com.norrodex.neighbourseyesmobileapp.map

@RunWith(RobolectricTestRunner::class)
class MonitoringServiceTest {
    private val js = JsSide()
    private val app = shadowOf(js.app)
    private val monitoring = js.module<MonitoringServiceModule>("MonitoringService")

    /** Android's part: the service the app started is created and given its intent. */
    private fun <T : Service> run(type: Class<T>): ServiceController<T> {
        // nextStartedService pops intents in the order they were started, so callers must ask for
        // services in that order; a wrong or missing one fails the class check.
        val intent = app.nextStartedService
        assertEquals(type.name, intent.component?.className)
        // startId 1 is the first start; later intents delivered to the same service use 2.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private fun startMonitoring(vararg config: Pair<String, Any?>): ServiceController<MonitoringForegroundService> {
        // The module resolves true once it has asked for the service; at this point nothing has
        // run.
        assertEquals(true, call { monitoring.start(map(*config), it) }.value)
        // The foreground service is started before the keep-alive one, so it is popped first.
        return run(MonitoringForegroundService::class.java).also {
            run(MonitoringKeepAliveService::class.java)
        }
    }

    private fun assertStopped(service: ServiceController<MonitoringForegroundService>) {
        val shadow = shadowOf(service.get())
        // Stopped means the foreground state ended with its notification removed, and the service
        // stopped itself.
        assertTrue(shadow.isForegroundStopped && shadow.notificationShouldRemoved && shadow.isStoppedBySelf)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The keep-alive service must have been stopped as well.
        assertEquals(MonitoringKeepAliveService::class.java.name, app.nextStoppedService.component?.className)
    }

    @Test
    fun `start runs in the foreground with a default title, holds a wake lock and starts the keep-alive task, stop ends it`() {
        // Only facilityName is given, so the title comes from the default resource and the text is
        // built from the name: "Gate" gives "Monitoring: Gate".
        val service = startMonitoring("facilityName" to "Gate")
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("monitoring_foreground_channel", notification.channelId)
        assertEquals("Monitoring kamery", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Monitoring: Gate", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Zatrzymaj", notification.actions.single().title)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The keep-alive service runs a JavaScript headless task; its second argument is the task
        // key.
        val task = js.calls.single { it.first == "AppRegistry.startHeadlessTask" }.second
        assertEquals("MonitoringKeepAlive", task[1])

        // stop does not end the service directly: it starts it again with a stop intent, delivered
        // here as startId 2.
        assertEquals(true, call { monitoring.stop(it) }.value)
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        assertStopped(service)
    }

    @Test
    fun `given title and body are shown, and the notification's stop action ends the service`() {
        val service = startMonitoring("title" to "Brama", "body" to "Kamera 1")
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Brama", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Kamera 1", notification.extras.getString(Notification.EXTRA_TEXT))

        // The action's PendingIntent carries its own intent; delivering that intent ends the
        // service just as stop does.
        service.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertStopped(service)
    }

    @Test
    fun `status calls answer from the system`() {
        val manager = js.app.getSystemService(ActivityManager::class.java)!!
        // No running services are reported yet, so isRunning stays false until the shadow lists
        // the foreground service.
        assertEquals(false, call { monitoring.isRunning(it) }.value)
        shadowOf(manager).setServices(
            listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(js.app, MonitoringForegroundService::class.java) }),
        )
        assertEquals(true, call { monitoring.isRunning(it) }.value)

        val power = js.app.getSystemService(Context.POWER_SERVICE) as PowerManager
        assertEquals(false, call { monitoring.isBatteryOptimizationIgnored(it) }.value)
        shadowOf(power).setIgnoringBatteryOptimizations(js.app.packageName, true)
        assertEquals(true, call { monitoring.isBatteryOptimizationIgnored(it) }.value)

        // The promise value is not checked; only the settings activity it opens is.
        call { monitoring.requestIgnoreBatteryOptimizations(it) }
        val request = app.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app's own package.
        assertEquals("package:pl.com.norrodex.neighbourseyesmobileapp", request.dataString)

        Settings.Secure.putString(js.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", call { monitoring.getStableDeviceId(it) }.value)
        // getConstants answers synchronously with the app's version name and code.
        assertEquals(mapOf("appVersionName" to "1.31.1", "appVersionCode" to 13101), monitoring.getConstants())
    }
}
