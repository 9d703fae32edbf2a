package hydraulic.conveyor.mac

import java.io.FilterInputStream
import java.io.InputStream

/** XORs every byte read with [key]: the binaries shipped as resources are stored this way. */
class XorInputStream(input: InputStream, private val key: Byte) : FilterInputStream(input) {
    override fun read(): Int {
        val b = super.read()
        return if (b == -1) b else (b xor key.toInt()) and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        for (i in off until off + maxOf(n, 0)) b[i] = (b[i].toInt() xor key.toInt()).toByte()
        return n
    }
}
