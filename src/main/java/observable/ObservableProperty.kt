package observable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that allows the property to prevent modification via
 * the [beforeChange] function's return value.
 *
 * @param initialValue the initial value of the property.
 */
abstract class ObservableProperty(initialValue: Any?) : ReadWriteProperty<Any?, Any?> {

    /**
     * The observed value of the property.
     */
    private var value = initialValue

    /**
     * Returns the current value of the property.
     *
     * @param thisRef the calling object.
     * @param property the instance describing the property.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }

    /**
     * The setter first calls [beforeChange], and only allows the value to be
     * modified if the function returns true. If the value is modified, then the
     * [afterChange] function is called with the property, old, and new values.
     *
     * @param thisRef the calling object.
     * @param property the instance describing the property.
     * @param newValue the value the property should be changed to.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Any?) {
        val oldValue = value
        if (!beforeChange(property, oldValue, newValue)) return

        value = newValue
        afterChange(property, oldValue, newValue)
    }

    /**
     * Called before the value of the property is modified. The implementation
     * may perform additional validation and prevent the modification.
     *
     * The default implementation always allows the modification.
     *
     * @param property the instance describing the property.
     * @param oldValue the old value that is being replaced.
     * @param newValue the new value that will be assigned to the property.
     * @return `true` if the modification should proceed,`false` otherwise.
     */
    protected open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean {
        return true
    }

    /**
     * Called after the value of the property has been modified.
     *
     * @param property the instance describing the property.
     * @param oldValue the old value that has been replaced.
     * @param newValue the new value that has been assigned to the property.
     */
    protected abstract fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?)

    override fun toString(): String {
        return "ObservableProperty(value=$value)"
    }
}
