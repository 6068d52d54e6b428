/*
 * Registers one native module with React Native and no views: the host calls createNativeModules
 * with its context, and this package wraps that context in a new MonitoringServiceModule.
 */
package nativemodule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import pl.com.norrodex.neighbourseyesmobileapp.monitoring.MonitoringServiceModule

/**
 * React Native package that registers the MonitoringService module.
 */
class NativePackage : ReactPackage {
    /**
     * A fresh module is built on each call, so each React context gets its own instance.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MonitoringServiceModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
