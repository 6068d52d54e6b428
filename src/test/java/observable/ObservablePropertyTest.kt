/*
 * Checks the veto order of ObservableProperty: beforeChange decides whether a write is stored, and
 * afterChange runs only for stored writes, seeing the old and new values.
 */
package observable

import kotlin.reflect.KProperty
import org.junit.Assert.assertEquals
import org.junit.Test

class ObservablePropertyTest {
    @Test
    fun `a write is kept only when beforeChange allows it, then afterChange runs`() {
        val changes = mutableListOf<String>()
        val holder = object {
            var level: Any? by object : ObservableProperty(1) {
                // Accepts only positive Ints, so 5 passes and -1 is refused.
                override fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) = newValue is Int && newValue > 0

                override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
                    changes += "${property.name}: $oldValue -> $newValue"
                }
            }
        }
        holder.level = 5
        holder.level = -1
        assertEquals(5, holder.level)
        // One entry only: the refused -1 left level at 5 and produced no afterChange call.
        assertEquals(listOf("level: 1 -> 5"), changes)
    }
}
