package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

internal class PEResourceEditorFormatToBufferClosure3(
    private val dirsToOffsets: LinkedHashMap<PEResourceEditor.Table, Int>,
    private val dirTableCursor: AtomicReference<Int?>,
    private val rawDataBuf: ByteBuffer,
    private val owner: PEResourceEditor,
    private val descriptorsToOffsets: LinkedHashMap<PEResourceEditor.File, Int>,
    private val descriptorsBuf: ByteBuffer
) : (PEResourceEditor.Table, List<PEResourceEditor.Table>) -> Unit {
    override fun invoke(dirToWrite: PEResourceEditor.Table, subtables: List<PEResourceEditor.Table>) {
        // Directory table structure
        // 16 bytes
        // 1 or more Directory Table Entry per sub-dir + file
        // arranged in sort order like it's a TreeMap in Java

        dirsToOffsets[dirToWrite] = dirTableCursor.get()!!
        // Reserves the 16-byte header and an 8-byte slot per entry; 3 entries advance the cursor
        // by 40.
        dirTableCursor.set(dirTableCursor.get()!! + 16 + 8 * dirToWrite.entries.size)

        // Must match the order used by the size pass and by the offset pass, or padding and
        // offsets drift.
        val entries = dirToWrite.entries.sortedBy { it.id ?: 0 }

        entries.filter { !it.isSubDirectory }.forEach {
            // Any non-subdirectory entry must hold a File; anything else throws here.
            val file = it.data as PEResourceEditor.File

            // Raw data entries for actual dir entries
            // Format:
            // 4 bytes: data RVA
            // 4 bytes: data size
            // 4 bytes: code page
            // 4 bytes: reserved

            // Raw data itself
            // Arranged one after another

            val startDataRva = rawDataBuf.position()
            // put copies from the source's position to its limit, so rewind first to copy the
            // whole resource.
            file.data.position(0)
            rawDataBuf.put(file.data) // dest, src
            // Rewind again so later reads of file.data start from the beginning.
            file.data.position(0)

            // "All resource data entries should be 8-byte aligned"
            rawDataBuf.position(rawDataBuf.position() + owner.align(rawDataBuf.position().toLong(), 8).toInt())

            // We now know the logical address where the raw data is loaded. So we can allocate offsets into dataBuf.
            descriptorsToOffsets[file] = descriptorsBuf.position();
            // This has to be taken:
            // - relative to the start of the .rsrc section
            // - based on where we'll be writing out the virtual addresses (not the raw buffer)
            descriptorsBuf.putInt(startDataRva + owner.rsrcVirtualAddress)  // DataRVA
            // The Size field is the full capacity, not just the copied remainder.
            descriptorsBuf.putInt(file.data.capacity())                     // Size
            descriptorsBuf.putInt(file.codePage)                            // CodePage
            descriptorsBuf.putInt(0)                                        // reserved
        }
    }
}
