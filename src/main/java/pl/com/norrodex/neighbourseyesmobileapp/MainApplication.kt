package pl.com.norrodex.neighbourseyesmobileapp

import android.app.Application
import com.facebook.react.A_2
import com.facebook.react.N_2
import com.facebook.react.O_2
import com.facebook.react.defaults.d_2
import com.facebook.react.defaults.f_2
import com.facebook.react.l_2
import com.facebook.react.y_2
import logging.AppLogger
import motion.MotionDetectionPackage
import nativemodule.NativePackage
import pl.com.norrodex.neighbourseyesmobileapp.snapshot.SnapshotPackage
import registry.ModuleRegistry
import res.AppConfig
import splash.DefaultPackages

class MainApplication : Application(), y_2 {

	private val reactNativeHost: O_2 =
		object : f_2(this) {
			private var newArchEnabled = false
			private val hermesEnabled = true

			override fun i(): String = "index"

			override fun t(): Boolean = false

			override fun x(): Boolean = newArchEnabled

			override fun l(): MutableList<Any?> {
				val packages = l_2(this).a()
				packages.add(ModuleRegistry())
				packages.add(SnapshotPackage())
				packages.add(MotionDetectionPackage())
				packages.add(NativePackage())
				packages.add(DefaultPackages())
				return packages
			}
		}

	override fun a(): O_2 = reactNativeHost

	override fun b(): A_2 =
		d_2.e(applicationContext, a())

	override fun onCreate() {
		super.onCreate()
		N_2.a(this)
		AppLogger.initialize(this)
        // Register the bundled Manrope font
        C2.a_2.c.c().d(this, "Manrope", AppConfig.manropeFont)
	}

}
