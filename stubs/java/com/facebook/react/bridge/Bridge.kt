/*
 * Stand-in for React Native's bridge (see ../ReactNative.kt): modules, promises, plain Java maps
 * in place of the JNI ones, and the React context that holds the modules and forwards every call of
 * a JavaScript module to the JavaScript side (ReactApplicationContext.javaScript).
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

interface NativeModule {
    fun getName(): String

    fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null

    override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, throwable: Throwable?)
}

interface JavaScriptModule

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun isNull(name: String): Boolean

    fun getBoolean(name: String): Boolean

    fun getDouble(name: String): Double

    fun getInt(name: String): Int

    fun getString(name: String): String?

    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putNull(key: String)

    fun putBoolean(key: String, value: Boolean)

    fun putDouble(key: String, value: Double)

    fun putInt(key: String, value: Int)

    fun putString(key: String, value: String?)

    fun putMap(key: String, value: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)

    override fun isNull(name: String) = values[name] == null

    override fun getBoolean(name: String) = values[name] as Boolean

    override fun getDouble(name: String) = (values[name] as Number).toDouble()

    override fun getInt(name: String) = (values[name] as Number).toInt()

    override fun getString(name: String) = values[name] as String?

    override fun toHashMap() = HashMap(values.mapValues { (it.value as? ReadableMap)?.toHashMap() ?: it.value })

    override fun putNull(key: String) { values[key] = null }

    override fun putBoolean(key: String, value: Boolean) { values[key] = value }

    override fun putDouble(key: String, value: Double) { values[key] = value }

    override fun putInt(key: String, value: Int) { values[key] = value }

    override fun putString(key: String, value: String?) { values[key] = value }

    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

    override fun toString() = values.toString()
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
    @Volatile
    private var modules: Map<String, NativeModule> = emptyMap()

    @Volatile
    private var active = false

    internal fun initialize(modules: Map<String, NativeModule>) {
        this.modules = modules
        active = true
    }

    internal fun destroyInstance() {
        active = false
        modules.values.forEach { it.invalidate() }
    }

    fun hasActiveReactInstance(): Boolean = active

    fun getNativeModule(moduleName: String): NativeModule? = modules[moduleName]

    fun getNativeModules(): Collection<NativeModule> = modules.values

    fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
        modules.values.firstOrNull { moduleInterface.isInstance(it) }?.let { moduleInterface.cast(it) }

    /**
     * React Native queues each call for its JavaScript engine. Here each call runs javaScript at
     * once, on the calling thread, and returns null. If javaScript is not set, the call is
     * dropped.
     */
    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                javaScript?.invoke(jsInterface.simpleName, method.name, args?.toList().orEmpty())
                null
            },
        )

    companion object {
        /** The JavaScript side: receives each call of a JavaScript module as (module, method, arguments). */
        @Volatile
        @JvmStatic
        var javaScript: ((module: String, method: String, args: List<Any?>) -> Unit)? = null
    }
}
