package vault.bridge

import java.io.FilterInputStream
import java.io.InputStream
import java.util.zip.ZipFile

/** An entry's stream that closes its zip file when it is closed. */
internal class ZipEntryStream(private val zip: ZipFile, input: InputStream) : FilterInputStream(input) {
    override fun close() {
        try {
            super.close()
        } finally {
            zip.close()
        }
    }
}
