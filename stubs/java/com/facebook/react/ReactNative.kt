/*
 * Stand-in for React Native's Android runtime (com.facebook.react:react-android), whose bridge,
 * JavaScript engine and activity base need JNI and AppCompat that cannot run here. It keeps React
 * Native's names and only the members this app calls; the JavaScript side is whoever drives the
 * app (the start example, a test) through ReactApplicationContext.javaScript.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.modules.appregistry.AppRegistry
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    fun getReactNativeHost(): ReactNativeHost

    fun getReactHost(): ReactHost
}

abstract class ReactNativeHost(@Suppress("UNUSED_PARAMETER") application: Application) {
    internal var reactHost: ReactHost? = null

    abstract fun getJSMainModuleName(): String

    abstract fun getUseDeveloperSupport(): Boolean

    abstract fun getPackages(): List<ReactPackage>
}

/** Holds the one React instance: its context and every module of every package. */
class ReactHost internal constructor(
    private val context: Context,
    private val reactNativeHost: ReactNativeHost,
) {
    @Volatile
    var currentReactContext: ReactApplicationContext? = null
        private set

    @Synchronized
    fun start(): ReactApplicationContext = currentReactContext ?: ReactApplicationContext(context).also { reactContext ->
        val modules = LinkedHashMap<String, NativeModule>()
        for (reactPackage in reactNativeHost.getPackages()) {
            for (module in reactPackage.createNativeModules(reactContext)) {
                check(modules.put(module.getName(), module) == null) { "Native module ${module.getName()} registered twice" }
            }
        }
        reactContext.initialize(modules)
        currentReactContext = reactContext
    }

    @Synchronized
    fun destroy() {
        currentReactContext?.destroyInstance()
        currentReactContext = null
    }
}

object ReactNativeApplicationEntryPoint {
    /** React Native's native libraries are not loaded here: there are none to load. */
    @JvmStatic
    fun loadReactNative(context: Context) {
        Log.i("ReactNative", "React Native loaded for ${context.packageName}")
    }
}

/** A plain Activity that starts the React instance through its delegate; no JavaScript UI is drawn. */
abstract class ReactActivity : Activity() {
    private val delegate by lazy { createReactActivityDelegate() }

    protected open fun getMainComponentName(): String? = null

    protected open fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        if (!delegate.onBackPressed()) invokeDefaultOnBackPressed()
    }

    open fun invokeDefaultOnBackPressed() {
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
    open fun onCreate() {
        activity.setContentView(FrameLayout(activity))
        val reactContext = (activity.application as ReactApplication).getReactHost().start()
        reactContext.getJSModule(AppRegistry::class.java).runApplication(mainComponentName.orEmpty(), Arguments.createMap())
    }

    /** No JavaScript back handler is registered, so the activity's default runs. */
    open fun onBackPressed(): Boolean = false
}

/** Starts the task from [getTaskConfig] on the JavaScript side of the running React instance. */
abstract class HeadlessJsTaskService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = getTaskConfig(intent) ?: return START_NOT_STICKY
        val reactContext = (application as ReactApplication).getReactHost().currentReactContext
        if (reactContext == null) {
            Log.w("HeadlessJsTaskService", "No React instance: task ${config.taskKey} not started")
        } else {
            reactContext.getJSModule(AppRegistry::class.java).startHeadlessTask(startId, config.taskKey, config.data)
        }
        return START_REDELIVER_INTENT
    }

    protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null
}
