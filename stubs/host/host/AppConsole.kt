// The start example: plays Android's part that Robolectric leaves undone, and React Native's JavaScript side. Not the app's code.
package host

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.oney.WebRTCModule.WebRTCModule
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import org.webrtc.VideoTrack
import pl.com.norrodex.neighbourseyesmobileapp.MainActivity
import pl.com.norrodex.neighbourseyesmobileapp.MainApplication

/**
 * Reads one action a line from standard input (see README) and prints what comes back. Run by
 * tools/start.sh; surefire does not pick it up.
 */
// Real pixels: the app decodes, turns and scales JPEGs with android.graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppConsole {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val tracks = HashMap<String, VideoTrack>()
    private val shownNotifications = HashMap<Int, String>()
    private var startId = 0

    @Test
    fun run() {
        // Nothing answers from JavaScript here, unlike in a running React Native app: every call
        // of a JavaScript module is only printed, an emit as an event line and any other method as
        // a js line.
        ReactApplicationContext.javaScript = { module, method, args ->
            if (method == "emit") say("event ${args[0]} ${json(args[1])}") else say("js $module.$method ${json(args)}")
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val app = activity.application as MainApplication
        val context = app.getReactHost().currentReactContext!!
        for (module in context.getNativeModules()) {
            say("module ${module.getName()} ${json((module as? ReactContextBaseJavaModule)?.getConstants())}")
        }
        pump(app)
        System.`in`.bufferedReader().forEachLine { line ->
            try {
                val words = line.trim().split(Regex("\\s+"), limit = 2)
                when {
                    words[0].isEmpty() -> {}
                    // Clock time moves only on wait, in whole 100 ms steps, while a device's clock
                    // runs on its own: wait 250 advances 200 ms and wait 50 advances none.
                    words[0] == "wait" -> repeat(((words.getOrNull(1) ?: "0").toLong() / 100).toInt()) {
                        Thread.sleep(100)
                        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
                        pump(app)
                    }
                    words[0] == "back" -> {
                        @Suppress("DEPRECATION")
                        activity.onBackPressed()
                        say("back: activity ${if (activity.isFinishing) "finishing" else "still running"}")
                    }
                    words[0] == "frame" -> frame(context, words[1].split(Regex("\\s+")))
                    words[0] == "broadcast" -> broadcast(app, words[1])
                    words[0] == "secure" -> words[1].split(Regex("\\s+"), limit = 2).let { (name, value) ->
                        Settings.Secure.putString(app.contentResolver, name, value)
                        say("secure $name = $value")
                    }
                    words[0] == "tap" -> tap(app, words[1])
                    '.' in words[0] -> call(context, words[0], words.getOrNull(1))
                    else -> say("error: unknown action '${words[0]}'")
                }
            } catch (e: Exception) {
                say("error: ${(if (e is InvocationTargetException) e.targetException else e)}")
            }
            pump(app)
        }
    }

    private fun say(text: String) = synchronized(this) { println(">> $text") }

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(if (value.length > 120) value.take(120) + "...(${value.length} chars)" else value)
        is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> "[" + value.joinToString(",") { json(it) } + "]"
        else -> value.toString()
    }

    /** `Module.method JSON`: a JSON array gives several arguments; a trailing Promise is supplied. */
    private fun call(context: ReactApplicationContext, target: String, argsText: String?) {
        val (moduleName, methodName) = target.split('.', limit = 2)
        val module = context.getNativeModule(moduleName) ?: return say("error: no module $moduleName")
        val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
            ?: return say("error: $moduleName has no method $methodName")
        val parsed = argsText?.let { JSONTokener(it).nextValue() }
        val given = if (parsed is JSONArray) List(parsed.length()) { parsed.get(it) } else listOfNotNull(parsed)
        val promise = object : Promise {
            override fun resolve(value: Any?) = say("resolve ${json(value)}")
            override fun reject(code: String, throwable: Throwable?) = say("reject $code ${throwable?.message}")
        }
        val args = method.parameterTypes.mapIndexed { i, type ->
            when {
                type == Promise::class.java -> promise
                // A missing or JSON null argument becomes null, so invoke throws for a primitive
                // parameter, and that is printed as an error. A number given for an Int is
                // truncated, so 2.7 becomes 2.
                i >= given.size || given[i] == JSONObject.NULL -> null
                type == ReadableMap::class.java -> toMap(given[i] as JSONObject)
                type == Int::class.javaPrimitiveType -> (given[i] as Number).toInt()
                type == Double::class.javaPrimitiveType -> (given[i] as Number).toDouble()
                else -> given[i]
            }
        }
        method.invoke(module, *args.toTypedArray())
        if (Promise::class.java !in method.parameterTypes) say("done")
    }

    private fun toMap(obj: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
        for (key in obj.keys()) {
            when (val v = obj.get(key)) {
                JSONObject.NULL -> putNull(key)
                is JSONObject -> putMap(key, toMap(v))
                is String -> putString(key, v)
                is Boolean -> putBoolean(key, v)
                is Int -> putInt(key, v)
                is Number -> putDouble(key, v.toDouble())
                else -> throw IllegalArgumentException("unsupported value for $key: $v")
            }
        }
    }

    /** `frame trackId image [rotation]`: the camera hands the image, as I420, to the local track. */
    private fun frame(context: ReactApplicationContext, args: List<String>) {
        if (args.size < 2) return say("error: usage: frame <trackId> <image file> [rotation]")
        val image = ImageIO.read(File(args[1])) ?: return say("error: cannot read image ${args[1]}")
        val track = tracks.getOrPut(args[0]) {
            VideoTrack().also { context.getNativeModule(WebRTCModule::class.java)!!.addLocalTrack(args[0], it) }
        }
        val w = image.width and 1.inv()
        val h = image.height and 1.inv()
        val buffer = JavaI420Buffer.allocate(w, h)
        val (y, u, v) = Triple(buffer.dataY, buffer.dataU, buffer.dataV)
        for (row in 0 until h) for (col in 0 until w) {
            val rgb = image.getRGB(col, row)
            val (r, g, b) = Triple(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff)
            y.put(row * buffer.strideY + col, (0.299 * r + 0.587 * g + 0.114 * b).toInt().toByte())
            if (row % 2 == 0 && col % 2 == 0) {
                u.put(row / 2 * buffer.strideU + col / 2, (128 - 0.169 * r - 0.331 * g + 0.5 * b).toInt().toByte())
                v.put(row / 2 * buffer.strideV + col / 2, (128 + 0.5 * r - 0.419 * g - 0.081 * b).toInt().toByte())
            }
        }
        val frame = VideoFrame(buffer, args.getOrNull(2)?.toInt() ?: 0, System.nanoTime())
        track.deliverFrame(frame)
        frame.release()
        say("frame ${w}x$h to ${args[0]}")
    }

    /** `broadcast ACTION [JSON]`: the system sends it, the JSON members as extras; the battery's sticky, as Android keeps it. */
    private fun broadcast(app: MainApplication, args: String) {
        val (action, extrasText) = args.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrNull(1) }
        val intent = Intent(action)
        val extras = extrasText?.let { JSONObject(it) } ?: JSONObject()
        for (key in extras.keys()) {
            when (val v = extras.get(key)) {
                is Int -> intent.putExtra(key, v)
                is Boolean -> intent.putExtra(key, v)
                is String -> intent.putExtra(key, v)
                else -> return say("error: unsupported extra $key: $v")
            }
        }
        @Suppress("DEPRECATION")
        if (action == Intent.ACTION_BATTERY_CHANGED) app.sendStickyBroadcast(intent) else app.sendBroadcast(intent)
        say("broadcast $action $extras")
    }

    /** `tap TITLE`: the user taps that action of a posted notification. */
    private fun tap(app: MainApplication, title: String) {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val action = notifications.flatMap { it.actions?.toList().orEmpty() }.firstOrNull { it.title.toString() == title }
            ?: return say("error: no notification action '$title'")
        action.actionIntent.send()
        say("tapped $title")
    }

    /** Android's part: runs the services and shows what the app started, stopped and posted. */
    private fun pump(app: MainApplication) {
        val shadowApp = shadowOf(app)
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                say("service created: $name")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Flags are always 0, and one counter numbers the starts of all services together.
            // Android numbers start requests per service, so a second service's first start may
            // get id 3 here.
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) stop(name)
        }
        while (true) stop(shadowApp.nextStoppedService?.component?.className ?: break)
        // Started activities are only reported here and never launched, unlike on Android.
        while (true) say("activity started: ${(shadowApp.nextStartedActivity ?: break).let { "${it.action} ${it.dataString}" }}")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.allNotifications.associateBy { System.identityHashCode(it) }
        for ((id, n) in posted) shownNotifications.getOrPut(id) {
            "${n.extras.get("android.title")} | ${n.extras.get("android.text")} | actions ${n.actions?.map { it.title }}"
                .also { say("notification posted: $it") }
        }
        shownNotifications.keys.filter { it !in posted }.forEach { say("notification removed: ${shownNotifications.remove(it)}") }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } },
        )
    }

    private fun stop(name: String) {
        val controller = services.remove(name) ?: return
        controller.destroy()
        say("service stopped: $name")
    }
}
