/*
 * Stand-ins for webview_flutter's JavaScript channel types: the channel instance (with its pigeon
 * API and that API's registrar), and the callback that takes the result of postMessage.
 */
package webview

interface JavaScriptChannel {
    val api: Api

    interface Api {
        val registrar: Registrar
    }

    interface Registrar {
        val instanceManager: Any
        val binaryMessenger: Any
        fun codec(): Any?
    }
}

/** Result callback; kind 0 is postMessage's, which needs nothing from the result. */
class PostMessageCallback(private val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {}
}
