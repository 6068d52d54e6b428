/*
 * Checks that InteropEvent returns the name and data it was built with, and that creating one
 * leaves "InteropEvent" in the process-wide registeredEvents set.
 */
package interop

import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import registry.registeredEvents

class InteropEventTest {
    @Test
    fun `an event carries the name and data given, and its class registers InteropEvent`() {
        val data = Arguments.createMap().apply { putString("value", "on") }
        val event = InteropEvent("topChange", data, 11, 1)
        assertEquals("topChange", event.getEventName())
        // assertSame requires the very map instance passed in, not an equal copy.
        assertSame(data, event.getEventData())
        assertTrue("InteropEvent" in registeredEvents)
    }
}
