package logging

import android.content.Context
import android.util.Log

/**
 * The app's logger, initialised at start from MainApplication.
 */
object AppLogger {
    private const val TAG = "AppLogger"

    fun initialize(context: Context) {
        Log.i(TAG, "Logger initialized for ${context.packageName}")
    }
}
