package pl.com.norrodex.neighbourseyesmobileapp

import android.os.Bundle
import android.os.SystemClock
import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2
import com.facebook.react.s_2
import com.facebook.react.w_2
import e0.g_2
import e0.u_2
import splash.SplashController

class MainActivity : s_2() {

	private companion object {
		private const val SPLASH_TIMEOUT_MS = 4_000L

		private fun isWithinStartupWindow(startedAt: Long): Boolean =
			!SplashController.isReady() &&
				SystemClock.uptimeMillis() - startedAt < SPLASH_TIMEOUT_MS

		private fun dismissSplash(it: u_2) {
			it.b()
		}
	}

	/**
	 * Returns the name of the main component registered from JavaScript.
	 */
	override fun I(): String = "NeighborsEye"

	/**
	 * Returns the [w_2] for this activity: a [b_2] for the main component,
	 * with the flag taken from [a_2.a].
	 */
	override fun F(): w_2 = b_2(
		this,
		I(),
		a_2.a(),
	)

	override fun a() {
		moveTaskToBack(true)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		val startedAt = SystemClock.uptimeMillis()
		g_2.b.a(this).run {
			c { isWithinStartupWindow(startedAt) }
			d { dismissSplash(it) }
		}
		super.onCreate(savedInstanceState)
	}
}
