/*
 * Registers SnapshotModule with React Native so JavaScript can reach it by its module name; it
 * adds no views.
 */
package pl.com.norrodex.neighbourseyesmobileapp.snapshot

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package that registers the SnapshotCapture module.
 */
class SnapshotPackage : ReactPackage {
  /**
   * Each call builds a new SnapshotModule, and with it a new SnapshotCapture, for the given
   * context.
   */
  override fun createNativeModules(
    reactContext: ReactApplicationContext,
  ): List<NativeModule> = listOf(SnapshotModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext,
  ): List<ViewManager<*, *>> = emptyList()
}
