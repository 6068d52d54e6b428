package pl.com.norrodex.neighbourseyesmobileapp.monitoring

import R2.a_2
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.i_2

class MonitoringKeepAliveService : i_2() {
	companion object {
		private const val TASK_NAME = "MonitoringKeepAlive"
	}

	override fun l(intent: Intent?): a_2 {
		val data = Arguments.createMap()
		return a_2(
			TASK_NAME,
			data,
			0L,
			true,
		)
	}
}
