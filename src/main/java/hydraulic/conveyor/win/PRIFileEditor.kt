package hydraulic.conveyor.win

import org.tinylog.kotlin.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.CRC32
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_16LE

/**
 * Builds a resources.pri for identityName by copying a fixed template and patching every field
 * that depends on the name's length. Output is written strictly in file order, so the calls in
 * generatePRI cannot be reordered.
 */
class PRIFileEditor(private val identityName: String, private val output: SeekableByteChannel) {
    private val input: FileChannel by lazy {
        // Opened on first use and closed by generatePRI. The app.dir property must point at the
        // directory holding the template.
        FileChannel.open(Path.of(System.getProperty("app.dir")).resolve("windows/resources.pri"), StandardOpenOption.READ)
    }

    private fun copyData(from: Long, to: Long) {
        input.transferTo(from, to - from, output)
    }

    private fun instrumentFileHeader(fileSize: Int) {
        ByteBuffer.allocate(FILE_HEADER_SIZE).order(LITTLE_ENDIAN).run {
            input.read(this, 0L)
            putInt(FILE_SIZE_POS, fileSize)
            // The absolute putInt leaves the position at the end of the read, so flip() emits the
            // whole 32-byte header.
            output.write(flip())
        }
    }

    private fun instrumentHSchemaTocEntry(hschemaSectionSize: Int) {
        ByteBuffer.allocate(TOC_ENTRY_SIZE).order(LITTLE_ENDIAN).run {
            input.read(this, HSCHEMA_TOC_ENTRY_POS)
            putInt(TOC_ENTRY_SIZE_POS, hschemaSectionSize)
            output.write(flip())
        }
    }

    // All subsequent toc table entries shift by how much the hschma entry changed.
    private fun instrumentTocEntry(pos: Long, sectionOffsetDelta: Int) {
        ByteBuffer.allocate(TOC_ENTRY_SIZE).order(LITTLE_ENDIAN).run {
            input.read(this, pos)
            // Only the offset field moves; the entry's size field is kept.
            putInt(TOC_ENTRY_OFFSET_POS, getInt(TOC_ENTRY_OFFSET_POS) + sectionOffsetDelta)
            output.write(flip())
        }
    }

    private fun instrumentHschemaSection(hschemaSectionSize: Int, paddingBytes: Int) {
        ByteBuffer.allocate(HSCHEMA_PREFIX_SIZE).order(LITTLE_ENDIAN).let { header ->
            input.read(header, HSCHEMA_SECTION_POS)
            header.putInt(HSCHEMA_SECTION_SIZE_POS, hschemaSectionSize)

            // New lengths.
            val resourceMapUri = "ms-appx://$identityName/"
            // Both lengths count UTF-16 characters including the terminator, e.g. a 45-character
            // name gives 57 and 46.
            header.putShort(HSCHEMA_SECTION_UNIQUE_ID_POS, (resourceMapUri.length + 1).toShort())
            header.putShort(HSCHEMA_SECTION_SIMPLE_ID_POS, (identityName.length + 1).toShort())
            header.putInt(HSCHEMA_CHECKSUM_POS, computeChecksum(identityName))

            // Write one slightly edited section with variable-length UTF-16 strings in it.
            output.write(header.flip())
            output.writeUTF16String(resourceMapUri)
            output.writeUTF16String(identityName)
        }

        // Copy the next one straight up.
        input.transferTo(HSCHEMA_SUFFIX_POS, HSCHEMA_SUFFIX_SIZE, output)

        // Write the padding, then the end of section marker and the section size.
        val padding = ByteBuffer.allocate(paddingBytes)
        for (x in 0 until paddingBytes) padding.put(0)
        padding.flip()
        output.write(padding)

        output.write(DEF_SECTION_END_MARKER.toByteBuffer())
        output.write(hschemaSectionSize.toByteBuffer())
    }

    fun generatePRI(): Unit = input.use {
        // Both written strings contain the name, so each extra character adds 4 bytes; a
        // 40-character name gives -20.
        val idNameNewLength = (identityName.length - ID_NAME_BASE_LENGTH) shl 2
        // Kotlin mod stays non-negative, giving 0 or 4, which keeps hschemaSectionSize a multiple
        // of 8. For -20: (-16).mod(8) = 0, so the size is 488 and the delta is -24.
        val padding = (idNameNewLength + BASE_PADDING).mod(8)
        val hschemaSectionSize = BASE_HSCHEMA_SECTION_SIZE + padding + idNameNewLength
        // Zero for a 45-character name: 512 - 508 - 4.
        val sectionOffsetDelta = hschemaSectionSize - BASE_HSCHEMA_SECTION_SIZE - BASE_PADDING
        val fileSize = BASE_FILE_SIZE + padding + idNameNewLength

        // This is what we're doing here. Everything is copied unless stated otherwise:
        instrumentFileHeader(fileSize)                                  //    0     Header, modified.
        copyData(TOC_POS, HSCHEMA_TOC_ENTRY_POS)                        //   32     TOC, first entries copied.
        instrumentHSchemaTocEntry(hschemaSectionSize)                   //   96     Table of contents entry, modified.
        for (x in 0 until TOC_ENTRIES_TO_FIX)                           //  128     The rest of the TOC, offsets shifted.
            instrumentTocEntry(TOC_ENTRIES_TO_FIX_POS + TOC_ENTRY_SIZE * x, sectionOffsetDelta)
        copyData(SECTION_DATA_POS, HSCHEMA_SECTION_POS)                 //  576     Section data.
        instrumentHschemaSection(hschemaSectionSize, padding)           // 1056     HSCHEMA section, modified.
        copyData(FILE_SUFFIX_POS, FILE_TRAILER_POS)                     // 1568     Remaining sections.
        output.write(DEF_FILE_END_MARKER.toByteBuffer())                //          File end marker.
        output.write(fileSize.toByteBuffer())                           //          File size.
        output.writeString(PRI_FILE_MAGIC)                              //          Magic.
    }

    // Little-endian, as used throughout the file.
    private fun Int.toByteBuffer() = ByteBuffer.allocate(4).order(LITTLE_ENDIAN).putInt(this).flip()

    // New strings are encoded in UTF-16 and have a null terminator at the end
    private fun WritableByteChannel.writeUTF16String(str: String) =
        write(ByteBuffer.wrap((str + "\u0000").toByteArray(UTF_16LE)))

    // ASCII strings don't have a null terminator.
    private fun WritableByteChannel.writeString(str: String) =
        write(ByteBuffer.wrap(str.toByteArray(US_ASCII)))

    private fun computeChecksum(resourceMapName: String): Int {
        val crc = CRC32()

        // Only resourceMapName varies here; every other input is a constant.
        crc.updateWithString("ms-appx://$resourceMapName/")
        crc.updateWithString(resourceMapName)
        crc.update(1.toByteBuffer())

        crc.updateWithNull()
        crc.update(1.toByteBuffer())
        crc.update(3.toByteBuffer())
        crc.updateWithString("")
        crc.updateWithString("Files")
        crc.updateWithString("Files/ConveyorMsixResources")
        crc.updateWithNull()

        crc.update(1.toByteBuffer())
        crc.update(3.toByteBuffer())
        crc.updateWithString("Files/ConveyorMsixResources/Square150x150Logo.png")
        crc.updateWithString("Files/ConveyorMsixResources/Square44x44Logo.png")
        crc.updateWithString("Files/ConveyorMsixResources/StoreLogo.png")

        Logger.trace { "CRC: ${crc.value.toString(16)}" }

        // Keeps the low 32 bits of the unsigned value.
        return crc.value.toInt()
    }

    private fun CRC32.updateWithString(str: String) = (str.lowercase() + "\u0000").toByteArray(UTF_16LE).let {
        // Each string is hashed as its 4-byte little-endian byte length, then its lowercase
        // UTF-16LE bytes with the terminator.
        update(it.size.toByteBuffer())
        update(it)
    }

    private fun CRC32.updateWithNull() {
        update(0.toByteBuffer())
        update(0.toByteBuffer())
    }
}

/**
 * Name length in the template, whose string area is (57 + 46) * 2 = 206 bytes.
 */
private const val ID_NAME_BASE_LENGTH = 45

/**
 * Template HSCHEMA size without its 4 padding bytes. The template section itself is 512 bytes,
 * from 1056 to 1568.
 */
private const val BASE_HSCHEMA_SECTION_SIZE = 508
private const val BASE_PADDING = 4
/**
 * Also excludes padding. The template file is 3504 bytes: 3488 plus a 16-byte trailer.
 */
private const val BASE_FILE_SIZE = 3500

// Questions that need answers:
//
// Is identity name max 44 chars?
// Why are checksums in here?

private const val FILE_HEADER_SIZE = 32
private const val FILE_SIZE_POS = 12

private const val TOC_POS = 32L

// These 3 here could also be counted relative from the end of the file.
// Because they are only modified if the name length changes.
private const val HSCHEMA_TOC_ENTRY_POS = TOC_POS + 2 * 32L
private const val TOC_ENTRY_SIZE = 32
private const val TOC_ENTRY_SIZE_POS = 28
private const val TOC_ENTRY_OFFSET_POS = 24
private const val TOC_ENTRIES_TO_FIX = 14
/**
 * 128. TOC entries 3 to 16 follow the HSCHEMA entry.
 */
private const val TOC_ENTRIES_TO_FIX_POS = TOC_POS + (TOC_ENTRY_SIZE * 3)

// Probably not modifiable even if the library lets it.
// All section headers are at the same offsets.
private const val SECTION_DATA_POS = TOC_POS + (TOC_ENTRY_SIZE * 17)

// Section header.
private const val HSCHEMA_SECTION_POS = SECTION_DATA_POS + 480L
private const val HSCHEMA_PREFIX_SIZE = 76
private const val HSCHEMA_SECTION_SIZE_POS = 24
private const val HSCHEMA_SECTION_UNIQUE_ID_POS = 34
private const val HSCHEMA_SECTION_SIMPLE_ID_POS = 36
private const val HSCHEMA_CHECKSUM_POS = 64

/**
 * 1338: the prefix at 1056 plus 76, plus the 206 bytes of template strings.
 */
private const val HSCHEMA_SUFFIX_POS = SECTION_DATA_POS + 762
/**
 * Ends at 1556. Padding, marker and size then bring the template to 1568.
 */
private const val HSCHEMA_SUFFIX_SIZE = 218L

private const val DEF_SECTION_END_MARKER = 0xDEF5FADE.toInt()
private const val DEF_FILE_END_MARKER = 0xDEFFFADE.toInt()

private const val FILE_SUFFIX_POS = SECTION_DATA_POS + 992L
/**
 * 3488. Everything from here on is rewritten by generatePRI.
 */
private const val FILE_TRAILER_POS = SECTION_DATA_POS + 2912L

// This is at the very end.
private const val PRI_FILE_MAGIC = "mrm_pri2"
