/*
 * Wraps an event name and optional payload map for one view tag and surface id, returning them
 * through React Native's Event overrides; the companion initializer calls registerEvent once, when
 * the class initializes.
 */
package interop

import registry.registerEvent
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class InteropEvent(
    private val interopEventName: String,
    private val eventData: WritableMap?,
    viewTag: Int,
    surfaceId: Int
) : Event<InteropEvent>(viewTag, surfaceId) {

    override fun getEventName(): String = interopEventName

    override fun getEventData(): WritableMap? = eventData

    private companion object {
        init {
            registerEvent("InteropEvent")
        }
    }
}
