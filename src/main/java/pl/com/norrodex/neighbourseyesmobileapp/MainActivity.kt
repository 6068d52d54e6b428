package pl.com.norrodex.neighbourseyesmobileapp

import android.os.Bundle
import android.os.SystemClock
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import splash.SplashController

class MainActivity : ReactActivity() {

	private companion object {
		private const val SPLASH_TIMEOUT_MS = 4_000L

		private fun isWithinStartupWindow(startedAt: Long): Boolean =
			!SplashController.isReady() &&
				SystemClock.uptimeMillis() - startedAt < SPLASH_TIMEOUT_MS

		private fun dismissSplash(splashScreenViewProvider: SplashScreenViewProvider) {
			splashScreenViewProvider.remove()
		}
	}

	/**
	 * Returns the name of the main component registered from JavaScript.
	 */
	override fun getMainComponentName(): String = "NeighborsEye"

	/**
	 * Returns the [ReactActivityDelegate] for this activity: a [DefaultReactActivityDelegate] for the main component,
	 * with the flag taken from [DefaultNewArchitectureEntryPoint.fabricEnabled].
	 */
	override fun createReactActivityDelegate(): ReactActivityDelegate = DefaultReactActivityDelegate(
		this,
		getMainComponentName(),
		DefaultNewArchitectureEntryPoint.fabricEnabled,
	)

	override fun invokeDefaultOnBackPressed() {
		moveTaskToBack(true)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		val startedAt = SystemClock.uptimeMillis()
		installSplashScreen().run {
			setKeepOnScreenCondition { isWithinStartupWindow(startedAt) }
			setOnExitAnimationListener { dismissSplash(it) }
		}
		super.onCreate(savedInstanceState)
	}
}
