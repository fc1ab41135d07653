/*
 * Wraps a Boolean callback lambda in a class of the same function type and forwards each call
 * unchanged.
 */
package app.config

class ResultCallbackAdapter(private val resultCallback: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        resultCallback.invoke(p1)
    }
}
