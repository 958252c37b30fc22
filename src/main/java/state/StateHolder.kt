/*
 * Copy-on-write observer list, so an iteration sees a snapshot even when observers are added
 * during it.
 */
package state

import java.util.concurrent.CopyOnWriteArrayList

class StateHolder {
    @JvmField val observers = CopyOnWriteArrayList<(StateHolder) -> Unit>()
}
