/*
 * Registers MotionDetectionModule, built from the application context, as this package's only
 * native module, and supplies no view managers.
 */
package motion

import pl.com.norrodex.neighbourseyesmobileapp.motion.MotionDetectionModule

class MotionDetectionPackage : com.facebook.react.ReactPackage {
    override fun createNativeModules(
        reactContext: com.facebook.react.bridge.ReactApplicationContext
    ): List<com.facebook.react.bridge.NativeModule> = listOf(MotionDetectionModule(reactContext))

    override fun createViewManagers(
        reactContext: com.facebook.react.bridge.ReactApplicationContext
    ): List<com.facebook.react.uimanager.ViewManager<*, *>> = emptyList()
}
