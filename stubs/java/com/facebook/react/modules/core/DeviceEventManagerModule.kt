/* Stand-in for React Native's DeviceEventManagerModule (see ../../ReactNative.kt): its event emitter. */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule private constructor() {
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
