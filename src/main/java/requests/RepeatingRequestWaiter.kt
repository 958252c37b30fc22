/*
 * Carries one completer reference for a waiter, null until assigned.
 */
package requests

import futures.Completer

class RepeatingRequestWaiter {
    @JvmField var completer: Completer? = null
}
