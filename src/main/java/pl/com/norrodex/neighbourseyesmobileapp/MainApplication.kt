package pl.com.norrodex.neighbourseyesmobileapp

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import logging.AppLogger
import motion.MotionDetectionPackage
import nativemodule.NativePackage
import pl.com.norrodex.neighbourseyesmobileapp.snapshot.SnapshotPackage
import registry.ModuleRegistry
import res.AppConfig
import splash.DefaultPackages

class MainApplication : Application(), ReactApplication {

	private val reactNativeHost: ReactNativeHost =
		object : DefaultReactNativeHost(this) {
			private var newArchEnabled = false
			private val hermesEnabled = true

			override fun getJSMainModuleName(): String = "index"

			override fun getUseDeveloperSupport(): Boolean = false

			override fun isNewArchEnabled(): Boolean = newArchEnabled

			override fun getPackages(): List<ReactPackage> {
				val packages = PackageList(this).packages
				packages.add(ModuleRegistry())
				packages.add(SnapshotPackage())
				packages.add(MotionDetectionPackage())
				packages.add(NativePackage())
				packages.add(DefaultPackages())
				return packages
			}
		}

	override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

	override fun getReactHost(): ReactHost =
		DefaultReactHost.getDefaultReactHost(applicationContext, getReactNativeHost())

	override fun onCreate() {
		super.onCreate()
		ReactNativeApplicationEntryPoint.loadReactNative(this)
		AppLogger.initialize(this)
        // Register the bundled Manrope font
        ReactFontManager.getInstance().addCustomFont(this, "Manrope", AppConfig.manropeFont)
	}

}
