package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.joinToLines
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference
import net.jsign.pe.DataDirectoryType
import net.jsign.pe.PEFile
import org.tinylog.Logger

/**
 * Parsed view of a PE .rsrc section, held as a tree of Tables. Every edit rebuilds rsrcBuffer.
 * Offsets in the tree are relative to the section start, and data RVAs are relative to
 * rsrcVirtualAddress.
 */
class PEResourceEditor private constructor(
    rsrcBuffer: ByteBuffer,
    internal val rsrcVirtualAddress: Int,
    val fileAlignment: Int
) {
    sealed class FileOrTable

    class File(
            val data: ByteBuffer,
            val codePage: Int) : FileOrTable() {
        fun getAsString() = when (codePage) {
            1200 -> {
                // Code page 1200 is UTF-16LE. Duplicating leaves the stored buffer's position and
                // byte order unchanged.
                data.duplicate().order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString()
            }
            0,
            1252 -> {
                // Maps bytes one to one onto characters. get(0, ...) is absolute, so the buffer
                // position does not move.
                val bytes = ByteArray(data.capacity())
                data.get(0, bytes)
                String(bytes, Charsets.ISO_8859_1)
            }
            else ->
                throw UnsupportedOperationException("Unknown code page in text resource entry: $codePage")
        }
    }

    /**
     * One resource directory level. Here the top level lists types, the next lists entries of a
     * type, and the lowest lists languages, each holding a File.
     */
    class Table(private val rsrcVirtualAddress: Int) : FileOrTable() {
        var characteristics =0
        var timestamp = 0
        var version = 0
        val entries: MutableList<Entry> = ArrayList()

        /** Call directly after construction to populate the table */
        fun readFrom(buf: ByteBuffer) {
            check(buf.order() == ByteOrder.LITTLE_ENDIAN)
            characteristics = buf.int
            timestamp = buf.int
            version = buf.int
            // Both counts are unsigned 16-bit values. On disk, named entries come before numbered
            // ones, and the writer keeps that order.
            val numNamed = buf.short.toInt() and 0xFFFF
            val numUnnamed = buf.short.toInt() and 0xFFFF
            entries.clear()
            for (i in 0 until numNamed) {
                val entry = Entry()
                entry.readNamed(buf)
                entries += entry
            }
            for (i in 0 until numUnnamed) {
                val entry = Entry()
                entry.readUnnamed(buf)
                entries += entry
            }
        }

        fun render(): String {
            // Only top-level ids are translated into type names; lower levels print the numeric
            // id.
            fun impl(table: Table, indent: Int): String = table.entries.map {
                val name = if (indent == 0) it.getNameOrWellKnownName() else null
                val renderedName = name ?: it.id!!.toString()
                val contents = if (it.isSubDirectory) {
                    "\n" + impl(it.data!! as Table, indent + 1).prependIndent("  ").trimEnd()
                } else {
                    "  [file, codepage ${(it.data!! as File).codePage}]"
                }
                "• $renderedName$contents"
            }.joinToLines(separator = "\n")

            return impl(this, 0)
        }

        private data class ResourceEntryDescription(val rva: Int, val size: Int, val codePage: Int)

        /**
         * An inner class, so each entry uses the enclosing table's rsrcVirtualAddress to turn data
         * RVAs into buffer offsets.
         */
        inner class Entry {
            /** Not null if this entry has a name */
            var name: String? = null

            /** Not null if this entry does not have a name, but a numeric id */
            var id: Int? = null

            var offsetToData: Int? = null

            /* isSubDirectory determines if this is a FileOrTable.File or a FileOrTable.Table */
            var data: FileOrTable? = null

            var isSubDirectory = false

            fun enter(): Table {
                check(isSubDirectory)
                return data!! as Table
            }

            /** Parse a named entry from the buffer */
            internal fun readNamed(buf: ByteBuffer) {
                // The name offset also carries a high-bit flag. Like every other offset and index
                // into buf, it is measured from the section start.
                val nameOffset = buf.int and 0x7fffffff
                var dataOffset = buf.int
                // The high bit of the data offset marks a subdirectory. It is masked off here, and
                // writeOffsetToData sets it again on output.
                isSubDirectory = dataOffset < 0
                if (isSubDirectory) {
                    dataOffset = dataOffset and 0x7fffffff
                }

                // A name is stored as a 2-byte count of UTF-16 code units, followed by that many
                // little-endian units with no terminator.
                val nameLength = buf.getShort(nameOffset).toUInt()
                name = buf.slice(nameOffset+2, (nameLength * 2u).toInt())
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asCharBuffer()
                        .toString()

                offsetToData = dataOffset
                readRest(buf)
            }

            /** Parse an unnamed entry from the buffer */
            internal fun readUnnamed(buf: ByteBuffer) {
                id = buf.int
                offsetToData = buf.int

                // The flag bit stays in offsetToData here; loadSubDirectory masks it before
                // seeking.
                isSubDirectory = offsetToData!! < 0
                readRest(buf)
            }

            private fun readRest(buf: ByteBuffer) {
                data = when (isSubDirectory) {
                    true -> loadSubDirectory(buf)
                    false -> {
                        // The data entry references raw data so let's load it.
                        val (rva, size, codePage) = readResourceDataDescription(buf)
                        check(rva > 0)
                        check(size > 0)
                        check(rsrcVirtualAddress > 0)
                        // The data entry holds an RVA, not a section offset. Example: with the
                        // section at RVA 0x5000, an RVA of 0x5230 is byte 0x230 of buf.
                        val resourceOffset = rva - rsrcVirtualAddress
                        check(resourceOffset >= 0)
                        val dataBuf = buf.slice(resourceOffset, size)
                        File(dataBuf, codePage)
                    }
                }
            }

            fun getNameOrWellKnownName() = name ?: when(id) {
                1    -> "Cursor"
                2    -> "Bitmap"
                3    -> "Icon"
                4    -> "Menu"
                5    -> "Dialog"
                6    -> "String"
                7    -> "Font directory"
                8    -> "Font"
                9    -> "Accelerator"
                10   -> "RCDATA"
                11   -> "Message table"
                12   -> "Group cursor"
                14   -> "Group Icon"
                16   -> "Version"
                17   -> "Dialog include"
                24   -> "Manifest"
                else ->
                    null
            }

            private fun loadSubDirectory(buf: ByteBuffer): Table {
                val offsetToData = offsetToData
                        ?: throw IllegalStateException("Not parsed")
                val table = Table(rsrcVirtualAddress)
                // A duplicate gives the subtable its own position, so the caller keeps reading
                // entries right after this 8-byte one.
                table.readFrom(buf.duplicate()
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .position(offsetToData and 0x7FFFFFFF))
                return table
            }

            private fun readResourceDataDescription(rsrc: ByteBuffer)
                    : ResourceEntryDescription {
                check(!isSubDirectory)
                // A data entry is 16 bytes: RVA, size, code page and a reserved word, which is not
                // read.
                val dataEntryDirectory = rsrc.slice(offsetToData!!, 16).order(ByteOrder.LITTLE_ENDIAN)
                val rva = dataEntryDirectory.int
                val size = dataEntryDirectory.int
                val codePage = dataEntryDirectory.int
                return ResourceEntryDescription(rva, size, codePage)
            }
        }
    }

    var rsrcBuffer: ByteBuffer = rsrcBuffer
        private set
    private val directoryTable: Table
    private val entriesByName: Map<String, Table.Entry>
        get() = directoryTable.entries.filter { it.getNameOrWellKnownName() != null }.associateBy {
            it.getNameOrWellKnownName()!!
        }

    init {
        require(rsrcBuffer.capacity() > 0)
        require(rsrcVirtualAddress > 0)
        require(fileAlignment > 0)
        directoryTable = Table(rsrcVirtualAddress).also { it.readFrom(rsrcBuffer) }
    }

    override fun toString(): String {
        return directoryTable.render()
    }

    fun getResource(typeName: String, index: Int): ByteBuffer {
        return getResourceFile(typeName, index).data
    }

    fun getResourceAsString(typeName: String, index: Int): String {
        return getResourceFile(typeName, index).getAsString()
    }

    fun replaceResource(typeName: String, index: Int, newValue: ByteBuffer) {
        val subdirectory = entriesByName[typeName]
                ?:
                throw IllegalStateException("No '${typeName}' files in resource directory")

        // Goes from type, to the index-th entry by list position (not by id), to its only language
        // entry. single() throws if there are no languages or several.
        val entry = subdirectory.data!!
            .let { it as Table }
            .entries[index]
            .let { it.enter() }
            .entries.single()


        val newData = newValue.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val oldFile = entry.data!! as File
        val newFile = File(newData, oldFile.codePage)
        entry.data = newFile
        // The whole section is rebuilt at once, so rsrcBuffer always matches the edited tree.
        rsrcBuffer = formatToBuffer()
    }

    private fun getResourceFile(name: String, index: Int): File {
        val subdirectory = entriesByName[name]
                ?: throw IllegalArgumentException("No entries of type '$name' in resource directory")

        return subdirectory.data!!
                .let { it as Table }
                .entries[index]
                .let { it.enter() }
                .entries.single()
                .data!!
                .let { it as File }
    }

    fun getManifest() = getResourceAsString("Manifest", 0)

    fun setManifest(value: String) {
        // ISO-8859-1 writes one byte per character, matching how getAsString decodes code pages 0
        // and 1252. Characters above U+00FF are encoded as '?'.
        val bytes = value.toByteArray(Charsets.ISO_8859_1)
        val buf = ByteBuffer.wrap(bytes)
        replaceResource("Manifest", 0, buf)
    }

    /**
     * Gets all the icons in the [rsrcBuffer] buffer in a format ready for consumption in an .ICO file.
     *
     * The PE format has a "Group Icon" table with entries, each of which contain in a custom format
     * all but the image data needed to write as a .ICO. The data mentioned in that data directory
     * is contained in an "Icon" directory. This function reconstructs those .ICO files.
     *
     * @return a collection of reconstructed .ICO files, ready to be written out as is to disk.
     */
    fun getIcons(): List<ByteBuffer> {
        val iconGroups = entriesByName["Group Icon"] ?: return listOf()

        val iconGroupEntries = iconGroups
                .let { it.data!!.let { it as Table } }
                .entries
                .map { it.enter().entries.single() }

        // Throws if there is a Group Icon table but no Icon table.
        val allTheIcons = entriesByName["Icon"]!!.let { it.data!!.let { it as Table } }.entries

        /** An ICO directory header contains a 2-byte reserved word, a 2-byte type and a 2-byte count */
        val headerSize = 6

        /** A group icon directory entry: 8 bytes of image info, a 4-byte size and a 2-byte id */
        val entrySize = 14

        /** An .ICO directory entry holds a 4-byte offset where the group entry holds a 2-byte id. */
        val extraBytes = 2

        val output = LinkedList<ByteBuffer>()
        Logger.debug { "Reconstructing ${iconGroupEntries.size} icons" }
        for (it in iconGroupEntries) {
            val groupBuf = it.data!!.let { (it as File).data }
                    .duplicate().order(ByteOrder.LITTLE_ENDIAN)

            val (_, imageCount) = readIconDirectoryTableHeader(groupBuf)
            Logger.debug { "Icon has $imageCount sub-images" }
            // Each entry grows by two bytes in the .ICO form, because its 2-byte id becomes a
            // 4-byte offset. Example: with three images, image data starts at 6 + 16 * 3 = 54.
            val firstImageOffset = headerSize + (entrySize + extraBytes) * imageCount
            val iconImageSizes = IntArray(imageCount)
            val iconImageIds = ShortArray(imageCount)

            for (i in 0 until imageCount) {
                // Skips the 8 bytes of image info; the second pass copies them.
                groupBuf.long
                val size = groupBuf.int
                check(size >= 0)
                iconImageSizes[i] = size
                iconImageIds[i] = groupBuf.short
            }

            val ico = ByteBuffer.allocate(firstImageOffset + iconImageSizes.sum())
                    .order(ByteOrder.LITTLE_ENDIAN)

            // Copy the header
            groupBuf.position(0)
            groupBuf.limit(headerSize)
            ico.put(groupBuf)

            var dataOffset = firstImageOffset
            for (i in 0 until imageCount) {
                // Write the entry bits before the id
                groupBuf.limit(groupBuf.position() + entrySize - extraBytes)
                ico.put(groupBuf)
                ico.putInt(dataOffset) // offset in ICO file
                dataOffset += iconImageSizes[i]
                // Restores the limit and skips the 2-byte id, leaving groupBuf at the next entry.
                groupBuf.limit(groupBuf.capacity())
                groupBuf.short
            }
            check(ico.position() == firstImageOffset)

            for (i in 0 until imageCount) {
                // Ids are unsigned 16-bit, so 0xFFFF must become 65535, not -1.
                val nid = iconImageIds[i].toInt() and 0xFFFF
                // Exactly one Icon entry must carry this id, and it must have exactly one language
                // entry.
                val theIcon = allTheIcons
                        .filter { it.id == nid }
                        .singleOrNull()
                        ?.let { it.enter().entries.single() }
                        ?: throw IllegalStateException("Icon group references ID $nid but cannot find it (have: ${allTheIcons.map { it.id }}).")

                ico.put(theIcon.data!!.let { (it as File).data.duplicate() })
            }

            // Every byte of the computed size has been filled; flip then makes the buffer readable
            // from 0.
            check(ico.position() == ico.capacity())
            ico.flip()
            output += ico
        }
        return output
    }

    fun setIcons(value: List<ByteBuffer>) {
        /** An ICO directory header contains a 2-byte reserved word, a 2-byte type and a 2-byte count */
        val headerSize = 6

        /** A group icon directory entry: 8 bytes of image info, a 4-byte size and a 2-byte id */
        val entrySize = 14

        /** The "Group Icon" table (id 14) contains a single entry per icon, listing their component images. */
        val iconGroupTable = getDirectoryForRewriting(14)

        /** The "Icon" table (id 3) lists individual images that make up the icon. */
        val iconTable = getDirectoryForRewriting(3)

        // Image ids are stored in a 2 byte field and are assigned sequentially, starting with 1.
        var nextIconGroupId = 1.toShort()

        // Ids for the icon group entries are assigned sequentially, starting with 2000.
        var nextIconGroupEntryId = 2000

        // Process each input
        for (file in value) {
            // Duplicate so the caller's buffer position is left alone.
            val copy = file.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val (word0, imageCount) = readIconDirectoryTableHeader(copy)
            Logger.debug { "Processing icon with $imageCount sub images" }

            // Example: two images need 6 + 14 * 2 = 34 bytes.
            val groupTableData = ByteBuffer.allocate(headerSize + entrySize * imageCount).order(ByteOrder.LITTLE_ENDIAN)
            // Serialize subdirectory table header
            groupTableData.putShort(word0)
            groupTableData.putShort(1) // Resource type == ICON
            groupTableData.putShort(imageCount.toShort())

            // In here we parse information about the images that have to go into the file.
            // We keep track of one array for them all.
            val iconSizes = IntArray(imageCount)
            val iconOffsets = IntArray(imageCount)
            val imageIds = IntArray(imageCount)
            for (i in 0 until imageCount) {
                // Copy the rest of the data into the new format
                groupTableData.putLong(copy.long)
                val size = copy.int
                iconSizes[i] = size
                groupTableData.putInt(size)
                iconOffsets[i] = copy.int
                val id = nextIconGroupId++
                groupTableData.putShort(id)
                imageIds[i] = id.toInt() and 0xFFFF
                Logger.debug { "Subimage index ${i} (nid=$id) has $size bytes at offset ${iconOffsets[i]}" }
            }

            check(groupTableData.position() == groupTableData.capacity())

            // Create a new entry in the Table for the data sub-directory
            groupTableData.flip()
            val groupDataEntry = directoryTable.Entry()
            groupDataEntry.id = 1033 // English (US) language id
            groupDataEntry.isSubDirectory = false
            groupDataEntry.data = File(groupTableData, 1252 /* Windows-1252 */)

            // Create a Table for this icon, the subdirectory entry that references this data entry table.
            val groupSelectorEntry = directoryTable.Entry()
            groupSelectorEntry.id = nextIconGroupEntryId++
            groupSelectorEntry.isSubDirectory = true
            val groupDataSubtable = Table(rsrcVirtualAddress).also {
                it.entries += groupDataEntry
            }
            groupSelectorEntry.data = groupDataSubtable

            // Now store the grouping data, i.e. the group, entry and data for each individual icon image.

            // Write the group entry
            iconGroupTable.entries += groupSelectorEntry

            // Write out the individual icon data for each entry in the icon.
            for (i in 0 until imageCount) {
                val size = iconSizes[i]
                val data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).also {
                    // Absolute copy: iconOffsets count from index 0 of the ICO buffer, and copy's
                    // position is left alone.
                    it.put(0, copy, iconOffsets[i], size)
                }

                val entry = directoryTable.Entry()
                entry.id = 1033 // English (US) language id
                entry.data = File(data, 1252 /* Windows-1252 */)
                entry.isSubDirectory = false

                val dataSub = Table(rsrcVirtualAddress).also {
                    it.entries += entry
                }
                val imageEntry = directoryTable.Entry()
                imageEntry.id = imageIds[i]
                imageEntry.isSubDirectory = true
                imageEntry.data = dataSub

                iconTable.entries += imageEntry
            }

            // Entries in the icon directory are kept ordered by id
            iconTable.entries.let { if (it.size > 1) it.sortWith(PEResourceEditorSpecialInlinedSortByClosure()) }
        }

        rsrcBuffer = formatToBuffer()
    }

    private fun getDirectoryForRewriting(newID: Int): Table {
        // Finds a top-level type by id, creating it if absent. The returned table is always empty.
        var table = directoryTable.entries.filter { it.id == newID }.singleOrNull()?.enter()
        if (table == null) {
            val newEntry = directoryTable.Entry()
            newEntry.id = newID
            newEntry.isSubDirectory = true
            newEntry.data = Table(rsrcVirtualAddress)
            directoryTable.entries += newEntry
            table = newEntry.enter()
        }
        table.entries.clear()
        return table
    }

    private fun readIconDirectoryTableHeader(data: ByteBuffer): Pair<Short,Int> {
        val word0 = data.short
        val resourceType = data.short
        // Type 2 (cursor) is rejected. word0 is the reserved word and is passed through unchanged.
        check(resourceType == 1.toShort()) { "Cannot process CUR files (type ${resourceType})" }
        val imageCount = data.short.toInt() and 0xFFFF

        return Pair(word0, imageCount)
    }

    fun formatToBuffer(): ByteBuffer {
        // Pre-order walk: the callback sees a table before any of its subtables, and subtables are
        // visited in entry order.
        fun walk(table: Table, callback: (Table, List<Table>) -> Unit) {
            val subtables = table.entries.filter { it.isSubDirectory }.map { it.enter() }
            callback(table, subtables)
            for (subtable in subtables) {
                walk(subtable, callback)
            }
        }

        val namesSize = AtomicReference<Int?>(0); val tablesSize = AtomicReference<Int?>(0); val dataEntriesSize = AtomicReference<Int?>(0); val rawDataSize = AtomicReference<Long?>(0L)
        walk(directoryTable, PEResourceEditorFormatToBufferClosure(tablesSize, namesSize, rawDataSize, this, dataEntriesSize))
        val dataEnd = namesSize.get()!! + tablesSize.get()!! + dataEntriesSize.get()!!
        val dataAlignment = 0xF
        // Padding moves the start of raw data up to a 16-byte boundary. For example, 500 bytes of
        // tables, names and data entries leave 500 mod 16 = 4, so 12 bytes of padding put raw data
        // at 512.
        val padding = align((namesSize.get()!! + tablesSize.get()!! + dataEntriesSize.get()!!).toLong(), (dataAlignment + 1).toLong()).toInt()
        val totalPreambleSize = namesSize.get()!! + tablesSize.get()!! + dataEntriesSize.get()!! + rawDataSize.get()!! + padding
        // The .rsrc section as a whole is padded to the file alignment.
        val sectionAlignment = align(totalPreambleSize, fileAlignment.toLong())
        val totalSize: Long = totalPreambleSize + sectionAlignment.toInt()
        check(totalSize <= Int.MAX_VALUE) { "Can't edit file with >2GB of resources." }
        val output = ByteBuffer.allocate(totalSize.toInt()).order(ByteOrder.LITTLE_ENDIAN)
        val tableOffsets = LinkedHashMap<Table, Int>()
        val dataOffsets = LinkedHashMap<File, Int>()
        val tableCursor = AtomicReference<Int?>(0)
        output.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(namesSize.get()!! + tablesSize.get()!!).let { dataEntries ->
            val data = output.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(dataEnd + padding)
            walk(directoryTable, PEResourceEditorFormatToBufferClosure3(tableOffsets, tableCursor, data, this, dataOffsets, dataEntries))
        }
        // Runs only after the previous walk has filled tableOffsets and dataOffsets for every
        // table and file in the tree.
        walk(directoryTable, PEResourceEditorFormatToBufferClosure4(tableOffsets, dataOffsets))
        output.position(0)
        // Tables fill the buffer from offset 0 and the names cursor starts at tablesSize. The
        // layout is therefore tables, then names, then data entries at namesSize + tablesSize,
        // then padding, then raw data. Tables are written in tableOffsets insertion order, so the
        // offsets recorded for them must follow that same sequence.
        val writes = WriteState(output, tablesSize.get()!!)
        for (it in tableOffsets.keys) {
            it.writeDirectoryTable(writes)
        }
        output.position(0)
        // The limit includes the alignment padding, so limit and capacity are equal on the
        // returned buffer.
        output.limit(totalSize.toInt())
        return output
    }

    internal fun align(pos: Long, alignment: Long): Long {
        // Returns how many bytes take pos up to the next multiple of alignment, or 0 if it is
        // already a multiple. For example, align(20, 8) is 4 and align(24, 8) is 0. Using mod
        // keeps the leftover non-negative.
        val leftover = pos.mod(alignment)
        return (alignment - leftover) % alignment
    }

    private fun Table.writeDirectoryTable(writeState: WriteState) {
        fun writeOffsetToData(buffer: ByteBuffer, entry: Table.Entry) {
            val v = entry.offsetToData!!
            // Sets the subdirectory flag bit that readNamed and readUnnamed test.
            buffer.putInt(when { entry.isSubDirectory -> v or Integer.MIN_VALUE else -> v })
        }

        val writeBuf = writeState.buf
        check(writeBuf.order() == ByteOrder.LITTLE_ENDIAN)
        writeBuf.putInt(characteristics)
        writeBuf.putInt(timestamp)
        writeBuf.putInt(version)
        val named = entries.count { it.name != null }
        val unnamed = entries.size - named
        writeBuf.putShort(named.toShort())
        writeBuf.putShort(unnamed.toShort())
        val (namedEntries, unnamedEntries) = entries.partition { it.name != null }
        for (entry in namedEntries) {
            val name = entry.name!!
            // The high bit marks a name offset. Names are written at absolute positions, so the
            // table cursor keeps advancing through entries.
            writeBuf.putInt(writeState.namesCursor or 1.shl(31))
            val data = name.toByteArray(Charsets.UTF_16LE)
            // name.length counts UTF-16 code units, the same unit the reader multiplies by two.
            writeBuf.putShort(writeState.namesCursor, name.length.toShort())
            writeState.namesCursor += 2
            writeBuf.put(writeState.namesCursor, data)
            writeState.namesCursor += data.size
            writeOffsetToData(writeBuf, entry)
        }
        for (entry in unnamedEntries.sortedWith(PEResourceEditorWriteDirectoryTableInlinedSortedByClosure())) {
            writeBuf.putInt(entry.id!!)
            writeOffsetToData(writeBuf, entry)
        }
    }

    private data class WriteState(val buf: ByteBuffer, var namesCursor: Int)

    companion object {
        fun loadFrom(file: FileChannel): PEResourceEditor {
            file.position(0)
            val peFile = PEFile(file)
            val rsrc = loadSection(peFile.rsrc, file)
            val rsrcVirtualAddress = peFile.rsrc.virtualAddress.toInt()
            return PEResourceEditor(rsrc, rsrcVirtualAddress, peFile.getFileAlignment().toInt())
        }
    }

    fun saveTo(file: FileChannel) {
        file.position(0)
        val peFile = PEFile(file)
        // The buffer was padded to this alignment, so the target file must use the same one.
        check(fileAlignment == peFile.getFileAlignment().toInt())
        check(file.isOpen)
        val currentSection = peFile.rsrc
        val currentRsrcSize = rsrcBuffer.capacity()
        // Example: a limit of 0x1234 rounds up by 4 to 0x1238.
        val newRsrcSize = rsrcBuffer.limit() + align(rsrcBuffer.limit().toLong(), 8)
        check(currentRsrcSize.mod(peFile.getFileAlignment().toInt()) == 0)

        // The new section, padding included, is larger than the raw space of the old one, so it
        // moves to the end of the file.
        if (currentRsrcSize > currentSection.sizeOfRawData) {
            // The current section doesn't have enough space to store the new data.

            // Zero out the old section data.
            val rsrcAtEndZero = ByteBuffer.allocate(currentSection.sizeOfRawData.toInt())
            file.write(rsrcAtEndZero, currentSection.pointerToRawData)

            // Pad the file to the file alignment before appending the resource data.
            peFile.pad(peFile.getFileAlignment().toInt())
            val nextFreeOffset = file.size()

            // Sanity check that padding was added.
            check(file.size().mod(peFile.getFileAlignment()) == 0L)

            val paddedBuffer = rsrcBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            paddedBuffer.limit(paddedBuffer.capacity())

            file.write(paddedBuffer, nextFreeOffset)

            peFile.pad(8)

            // The section header fields written here are:
            //  vsize, rva, sizeOfRawData, pointerToRawData.
            val headerArray = ByteBuffer.allocate(16).also {
                it.order(ByteOrder.LITTLE_ENDIAN)
                it.putInt(newRsrcSize.toInt())
                it.putInt(rsrcVirtualAddress)
                it.putInt(currentRsrcSize)
                it.putInt(nextFreeOffset.toInt())
            }
            check(nextFreeOffset + currentRsrcSize <= file.size())
            // Offset 8 skips the 8-byte section name, and the four fields follow in this order.
            // The virtual address stays the same; only the file position moves.
            file.write(headerArray.flip(), currentSection.baseOffset + 8)
            peFile.getDataDirectory(DataDirectoryType.RESOURCE_TABLE).write(rsrcVirtualAddress.toLong(), newRsrcSize.toInt())

            val sectionAlignment = peFile.getSectionAlignment()
            // Example: RVA 0x5000 and 0x1400 bytes with 0x1000 section alignment put the next
            // section at 0x5000 + 0x1400 + 0xC00 = 0x7000.
            var nextSection = rsrcVirtualAddress + newRsrcSize + align(newRsrcSize, sectionAlignment)

            // We have moved this section, so shift down all subsequent ones.
            val sections = peFile.getSections()
            val startAt = sections.indexOfFirst { it.name.equals(".rsrc") } + 1
            for (section in sections.drop(startAt)) {
                val oldRva = section.virtualAddress    // what is this section's old load offset?
                val sectionSize = section.virtualSize

                Logger.trace { "Relocating ${section.name} to new RVA 0x${nextSection.toString(16)} from 0x${oldRva.toString(16)}" }

                // Offset 12 in a section header is its VirtualAddress.
                file.write(ByteBuffer.allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(nextSection.toInt())
                        .flip(),
                        section.baseOffset + 12)

                // A data directory pointing at the section's old start follows it. If none or
                // several match, none is changed.
                DataDirectoryType.values()
                        .map { peFile.getDataDirectory(it) }
                        .filter { it.virtualAddress == oldRva }
                        .singleOrNull()
                        ?.write(nextSection, sectionSize.toInt())


                nextSection += sectionSize + align(sectionSize, sectionAlignment)
            }

            // SizeOfImage sits 0x50 bytes past the PE signature and must cover the last relocated
            // section, rounded up to section alignment.
            val finalSize = computeSizeOfImage(peFile, nextSection)

            // Write the new size of the image in memory into the PE header.
            file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(finalSize.toInt()).flip(),
                    peFile.peHeaderOffset + 0x50)
        } else {
            // The new resources can fit in the same position, so we can just directly do the 'write through'
            Logger.debug { "Rewriting .rsrc section in place" }
            // Duplicating keeps rsrcBuffer's position unmoved by the write; bytes up to its limit
            // are written.
            file.write(rsrcBuffer.duplicate(), currentSection.pointerToRawData)

            // Null out anything that may be remaining
            val remainingRsrcBytes = currentSection.sizeOfRawData - rsrcBuffer.limit()
            check(remainingRsrcBytes in 0..Int.MAX_VALUE)
            file.write(ByteBuffer.allocate(remainingRsrcBytes.toInt()), currentSection.pointerToRawData + currentRsrcSize)
        }

        // Runs last, because every earlier write changes bytes the checksum covers.
        peFile.updateChecksum()
    }

    private fun computeSizeOfImage(pe: PEFile, cursor: Long): Long {
        val imageBase = pe.getImageBase()
        val originalSize = cursor + imageBase
        // Rounds as an absolute address, then takes the image base off again. Example: a cursor of
        // 0x7000 with base 0x400000 and alignment 0x1000 stays 0x7000.
        val finalSize = originalSize + align(originalSize, pe.sectionAlignment) - imageBase
        check(finalSize.mod(pe.getSectionAlignment()) == 0L)
        return finalSize
    }
}
