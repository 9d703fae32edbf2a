/*
 * Parses just enough of Mach-O binaries to list the libraries each one links. MachO reads the
 * header magic to choose the byte order and the 32- or 64-bit header size. It then walks every
 * load command and decodes only LOAD_DYLIB and LOAD_WEAK_DYLIB bodies into names. MachOFat reads
 * the big-endian fat header and, on request, hands each architecture's byte slice to a new MachO.
 * Both parse eagerly in their constructors, so bad magic fails construction.
 */
package hydraulic.conveyor.mac.macho

import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStream

/** Reads a thin Mach-O file's header and load commands, as far as the dylibs it links. */
class MachO(private val io: KaitaiStream) {
    enum class LoadCommandType(val id: Long) {
        LOAD_DYLIB(0xc), LOAD_WEAK_DYLIB(0x80000018);

        companion object {
            fun byId(id: Long) = values().firstOrNull { it.id == id }
        }
    }

    class DylibCommand(private val name: String) {
        fun name() = name
    }

    class LoadCommand(private val type: LoadCommandType?, private val body: Any?) {
        fun type() = type
        fun body() = body
    }

    private val littleEndian: Boolean
    private val loadCommands: List<LoadCommand>

    init {
        val magic = io.readU4be()
        // The magic is read big-endian, so a little-endian file's magic shows up byte-swapped: a
        // little-endian 64-bit file starts CF FA ED FE and reads as 0xCFFAEDFE.
        littleEndian = magic == 0xCEFAEDFEL || magic == 0xCFFAEDFEL
        val is64 = magic == 0xFEEDFACFL || magic == 0xCFFAEDFEL
        if (!littleEndian && !is64 && magic != 0xFEEDFACEL)
            throw KaitaiStream.ValidationNotEqualError(0xFEEDFACFL, magic, io, "/seq/0")
        u4(); u4(); u4()  // cputype, cpusubtype, filetype
        val ncmds = u4()
        u4(); u4()  // sizeofcmds, flags
        if (is64) u4()  // reserved
        loadCommands = (0 until ncmds).map {
            val type = LoadCommandType.byId(u4())
            // A command's size counts its own 8-byte type and size header, hence the minus 8. The
            // body is consumed even for unknown commands, which keeps the stream on the next
            // command's start.
            val body = io.readBytes(u4() - 8)
            LoadCommand(type, if (type != null) dylibName(body) else null)
        }
    }

    private fun u4() = if (littleEndian) io.readU4le() else io.readU4be()

    // dylib_command: the name's offset is counted from the start of the command, 8 bytes before the body.
    private fun dylibName(body: ByteArray): DylibCommand {
        val buffer = ByteBufferKaitaiStream(body)
        // Example: a name offset of 24 from the command start is body index 16.
        val offset = (if (littleEndian) buffer.readU4le() else buffer.readU4be()).toInt() - 8
        // Without a NUL terminator the name runs to the end of the body.
        val end = (offset until body.size).firstOrNull { body[it] == 0.toByte() } ?: body.size
        return DylibCommand(String(body, offset, end - offset, Charsets.UTF_8))
    }

    fun loadCommands() = loadCommands
}

/** Reads a universal (fat) Mach-O file; throws [KaitaiStream.ValidationNotEqualError] for any other file. */
class MachOFat(private val io: KaitaiStream) {
    inner class FatArch(private val offset: Long, private val size: Long) {
        fun `object`(): MachO {
            // Saves and restores the shared stream's position, so calling object() doesn't disturb
            // other reads.
            val pos = io.pos()
            io.seek(offset)
            val bytes = io.readBytes(size)
            io.seek(pos)
            return MachO(ByteBufferKaitaiStream(bytes))
        }
    }

    private val fatArchs: List<FatArch>

    init {
        val magic = io.readBytes(4)
        val expected = byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte())
        if (!magic.contentEquals(expected)) throw KaitaiStream.ValidationNotEqualError(expected, magic, io, "/seq/0")
        fatArchs = (0 until io.readU4be()).map {
            io.readU4be(); io.readU4be()  // cputype, cpusubtype
            // Fat entries are read big-endian whatever the slices' own byte order; each slice is
            // located by absolute offset and size.
            FatArch(io.readU4be(), io.readU4be()).also { io.readU4be() }  // align
        }
    }

    fun fatArchs() = fatArchs
}
