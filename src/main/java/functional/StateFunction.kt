/*
 * Single-method interface mapping an input value to a resulting state.
 */
package functional

fun interface StateFunction {
    fun applyToState(input: Any?): Any?
}
