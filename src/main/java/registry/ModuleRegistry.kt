/*
 * Supplies React Native with one native module and no views: each createNativeModules call wraps
 * the given context in a new DeviceTelemetryModule, and createViewManagers returns an empty list.
 */
package registry

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import pl.com.norrodex.neighbourseyesmobileapp.telemetry.DeviceTelemetryModule

/**
 * React Native package that registers the DeviceTelemetry module.
 */
class ModuleRegistry : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DeviceTelemetryModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
