/*
 * Supplies React Native with the AppSplash native module alone: each createNativeModules call
 * wraps the given context in a new AppSplashModule, and no view managers are contributed.
 */
package splash

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import pl.com.norrodex.neighbourseyesmobileapp.splash.AppSplashModule

/**
 * React Native package that registers the AppSplash module.
 */
class DefaultPackages : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AppSplashModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
