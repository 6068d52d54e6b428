/* Stand-in for React Native's AppRegistry JavaScript module (see ../../ReactNative.kt). */
package com.facebook.react.modules.appregistry

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableMap

interface AppRegistry : JavaScriptModule {
    fun runApplication(appKey: String, appParameters: WritableMap)

    fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap)
}
