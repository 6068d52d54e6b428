package pl.com.norrodex.neighbourseyesmobileapp.monitoring

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class MonitoringKeepAliveService : HeadlessJsTaskService() {
	companion object {
		private const val TASK_NAME = "MonitoringKeepAlive"
	}

	override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
		val data = Arguments.createMap()
		return HeadlessJsTaskConfig(
			TASK_NAME,
			data,
			0L,
			true,
		)
	}
}
