package registry

import java.util.concurrent.ConcurrentHashMap

/**
 * Names of the events registered so far; each name is kept once.
 */
internal val registeredEvents: MutableSet<String> = ConcurrentHashMap.newKeySet()

fun registerEvent(name: String) {
    registeredEvents.add(name)
}
