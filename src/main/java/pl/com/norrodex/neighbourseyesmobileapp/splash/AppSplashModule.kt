/*
 * Exposes one JavaScript-callable method, hide, under the React Native module name AppSplash; it
 * forwards to SplashController.hide with the argument true.
 */
package pl.com.norrodex.neighbourseyesmobileapp.splash

import splash.SplashController

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppSplashModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "AppSplash"

  @ReactMethod fun hide() {
    SplashController.hide(true)
  }
}
