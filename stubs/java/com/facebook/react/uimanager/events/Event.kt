/* Stand-in for React Native's UI event base class (see ../../ReactNative.kt). */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

@Suppress("UNUSED_PARAMETER")
abstract class Event<T : Event<T>>(viewTag: Int, surfaceId: Int) {
    abstract fun getEventName(): String

    open fun getEventData(): WritableMap? = null
}
