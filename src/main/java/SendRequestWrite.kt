/*
 * Writes a line to the socket channel as UTF-8, returning bytes written.
 */
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

private suspend fun sendRequestWrite(ch: SocketChannel, line: String): Int {
    val buf = ByteBuffer.wrap(line.toByteArray(Charsets.UTF_8))
    return ch.write(buf)
}
