/*
 * Finds a PEFile's .rsrc section, loads a section's raw bytes into a little-endian buffer, and
 * reads two private jsign offsets by reflection. loadSection relies on the rsrc getter's size
 * check, because it narrows sizeOfRawData to Int when it allocates the buffer.
 */
package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import net.jsign.pe.PEFile
import net.jsign.pe.Section

internal val PEFile.rsrc: Section
    get() {
        // singleOrNull returns null for zero or for several matches, so both cases throw.
        val section = sections.filter { it.name == ".rsrc" }.singleOrNull()
        if (section == null)
            throw UnsupportedOperationException("No .rsrc section in EXE. Please pass /MANIFEST:EMBED to the linker when compiling the binary.")
        return section.also { check(it.sizeOfRawData < Int.MAX_VALUE) }
    }

internal fun loadSection(section: Section, fromFile: FileChannel): ByteBuffer {
    val buf = ByteBuffer.allocate(section.sizeOfRawData.toInt()).order(ByteOrder.LITTLE_ENDIAN)
    fromFile.read(buf, section.pointerToRawData)
    // Flip sets the limit to the bytes read and the position back to 0.
    buf.flip()
    return buf
}

// jsign keeps these offsets private.
internal val PEFile.peHeaderOffset: Long
    get() = PEFile::class.java.getDeclaredField("peHeaderOffset").also { it.isAccessible = true }.getLong(this)

internal val Section.baseOffset: Long
    get() = Section::class.java.getDeclaredField("baseOffset").also { it.isAccessible = true }.getInt(this).toLong()
