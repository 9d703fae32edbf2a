/*
 * Rewrites the file at destination in place: it is streamed through XorInputStream with key 0x37
 * into a sibling -tmp file, which then replaces the original.
 */
package hydraulic.conveyor.mac

import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.moveTo
import kotlin.io.path.outputStream

fun deobfuscateBinary(destination: Path) {
    val tmp = destination.parent.resolve(destination.fileName.toString() + "-tmp")

    XorInputStream(destination.inputStream().buffered(), 0x37.toByte()).use { input ->
        tmp.outputStream().buffered().use { output ->
            input.transferTo(output)
        }
    }
    tmp.moveTo(destination, overwrite = true)
}
