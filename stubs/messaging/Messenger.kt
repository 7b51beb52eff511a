/*
 * Stand-in for the binary messenger the pigeon channels send on: bytes to a channel name, the
 * reply's bytes (null when no handler answers) to the callback.
 */
package messaging

import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: (ByteBuffer?) -> Unit)
}
