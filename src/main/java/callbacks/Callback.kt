/*
 * Declares a listener with a plain event hook and a suspending handler that takes a nullable
 * owner.
 */
package callbacks

interface Callback {
    fun onEvent(event: Any)

    suspend fun handle(owner: Any?)
}
