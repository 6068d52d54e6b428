/*
 * Stand-in for React Native's com.facebook.react.defaults (see ../ReactNative.kt): the default
 * host, activity delegate and new-architecture switch, with only the members this app calls.
 */
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    open fun isNewArchEnabled(): Boolean = false
}

object DefaultReactHost {
    /** One ReactHost for each ReactNativeHost, made on the first call. */
    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        synchronized(reactNativeHost) {
            reactNativeHost.reactHost ?: ReactHost(context, reactNativeHost).also { reactNativeHost.reactHost = it }
        }
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
