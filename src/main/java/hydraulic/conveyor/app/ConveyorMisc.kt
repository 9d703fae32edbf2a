/*
 * Finds byte patterns inside buffers, escapes strings for XML attributes and PowerShell, and works
 * out the CPU architecture or Unix flavour of native binaries in the ELF, Mach-O and PE formats.
 * The buffer helpers scan from absolute index zero and return views that share content with the
 * buffer passed in. Each binary reader opens the file itself and closes it before returning. ELF
 * and PE parsing goes through library parsers, while Mach-O headers are decoded by hand from the
 * first 1024 bytes. Unrecognised machines map to UNKNOWN for ELF and PE, but make the Mach-O
 * reader throw.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import net.fornwall.jelf.ElfFile
import net.fornwall.jelf.ElfStringTable
import net.jsign.pe.MachineType
import net.jsign.pe.PEFile
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Returns a view that starts at the first UTF-8 match of the token and whose limit is pushed out
 * to the match start plus bufferSpace, so the caller can write into the space after the token; for
 * example, a match at 100 with bufferSpace 64 gives position 100 and limit 164. Writes land in the
 * original buffer. A missing token throws IllegalArgumentException.
 */
internal fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
    val bytesToSearchFor = token.toByteArray(Charsets.UTF_8)
    val bufferSlice: ByteBuffer = binary.findBytesInBuffer(bytesToSearchFor)
            ?: throw IllegalArgumentException("Could not locate $token in launcher byte buffer.")
    val limit = bufferSlice.position() + bufferSpace
    bufferSlice.limit(limit)
    return bufferSlice
}

/**
 * The JVM names keep this extension and the top-level overload apart, because both would otherwise
 * compile to static methods with the same parameters.
 */
@JvmName("findTokenSliceInThisBuffer")
internal fun ByteBuffer.findTokenSliceInBuffer(token: String, bufferSpace: Int): ByteBuffer = findTokenSliceInBuffer(this, token, bufferSpace)

@JvmName("findBytesInGivenBuffer")
internal fun findBytesInBuffer(binary: ByteBuffer, bytesToSearchFor: ByteArray): ByteBuffer? = binary.findBytesInBuffer(bytesToSearchFor)

@VisibleForTesting
internal fun ByteBuffer.findBytesInBuffer(bytesToSearchFor: ByteArray): ByteBuffer? {
    // If the pattern is longer than the limit, this value is negative, the range is empty and the
    // result is null. Absolute gets leave this buffer's position untouched.
    val searchUntil = limit() - bytesToSearchFor.size
    for (position in 0..searchUntil) {
        var match = true
        for (idx in bytesToSearchFor.indices) {
            if (get(position + idx) != bytesToSearchFor[idx]) {
                match = false
                break
            }
        }
        if (match)
            // The duplicate has the same content but its own position and limit. Setting the
            // position first is valid because the old limit is still at least the match end.
            return duplicate().position(position).limit(position + bytesToSearchFor.size)
    }
    return null
}

/**
 * Ampersands are replaced first so the entities added by the later replacements are not escaped a
 * second time.
 */
internal fun String.xmlEscapeForAttribute(): String =
        replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;")

/**
 * Backticks are doubled first so the backticks added for quotes and dollar signs are not doubled
 * again. The dollar sign is escaped to stop variable expansion inside double quotes.
 */
internal fun String.powerShellQuoteAndEscape(): String =
        replace("`", "``").replace("\"", "\\`\"").replace("\u0024", "`\u0024")

@Throws(IOException::class)
internal fun cpuArchitectureFromELF(path: Path): CPUArchitecture {
    Files.newInputStream(path).use { ins ->
        val elf = ElfFile.from(ins)
        // e_machine is widened to Int so it can be compared with the library's int constants.
        // Parse failures propagate to the caller.
        return when (elf.e_machine.toInt()) {
            ElfFile.ARCH_X86_64 -> CPUArchitectures.AMD64
            ElfFile.ARCH_AARCH64 -> CPUArchitectures.AARCH64
            ElfFile.ARCH_i386 -> CPUArchitectures.X86
            else -> CPUArchitectures.UNKNOWN
        }
    }
}

/**
 * Markers are checked in a fixed order: the Solaris section, FreeBSD symbol-version strings, the
 * OpenBSD note, and last the OS ABI byte. Any exception is logged and reported as "unknown".
 */
internal fun unixFlavorFromELF(path: Path): String {
    try {
        Files.newInputStream(path).use { ins ->
            val elf = ElfFile.from(ins)
            val solarisSect = elf.firstSectionByName(".SUNW_version")
            if (solarisSect != null) {
                Logger.debug { "ELF file detected as Solaris: $path" }
                return "solaris"
            }
            elf.stringTable?.let {
                val freeBsdSect = it.sequence.any { name -> "@@FBSD_" in name }
                if (freeBsdSect) {
                    Logger.debug { "ELF file detected as FreeBSD: $path" }
                    return "freebsd"
                }
            }
            if (elf.firstSectionByName(".note.openbsd.ident") != null) {
                Logger.debug { "ELF file detected as OpenBSD: $path" }
                return "openbsd"
            }
            // ABI 0 (System V) and 3 (Linux) are both treated as Linux.
            val abi = elf.ei_osabi
            if (abi != ElfFile.ABI_SYSTEMV && abi != ElfFile.ABI_LINUX) {
                Logger.debug { "ELF library with non-Linux ABI marker ${elf.ei_osabi}: $path" }
                return when (abi) {
                    ElfFile.ABI_HPUX -> "hpux"
                    ElfFile.ABI_NETBSD -> "netbsd"
                    ElfFile.ABI_SOLARIS -> "solaris"
                    ElfFile.ABI_AIX -> "aix"
                    ElfFile.ABI_IRIX -> "irix"
                    ElfFile.ABI_FREEBSD -> "freebsd"
                    ElfFile.ABI_TRU64 -> "tru64"
                    ElfFile.ABI_MODESTO -> "modesto"
                    ElfFile.ABI_OPENBSD -> "openbsd"
                    ElfFile.ABI_OPENVMS -> "openvms"
                    ElfFile.ABI_NONSTOP -> "nonstop"
                    else -> "unknown"
                }
            }
            return "linux"
        }
    } catch (e: Exception) {
        Logger.error(e, "Unable to detect operating system of ELF file ${path.fileName}")
        return "unknown"
    }
}

/** The strings of the table in order; each entry is followed by a NUL terminator. */
internal val ElfStringTable.sequence: Sequence<String>
    get() = kotlin.sequences.sequence {
        // index holds the byte offset of the next string; each step skips past the string and its
        // NUL terminator. With the strings "" and "abc", the offsets are 0, then 1, then 5.
        var index = 0
        (0 until numStrings).forEach {
            val next = get(index)
            index += next.length + 1
            yield(next)
        }
    }

/**
 * Written as signed Ints because the hex values do not fit in Kotlin's Int literal range. A CIGAM
 * value is what the magic looks like when it is read in the wrong byte order.
 */
private const val MH_MAGIC = -17958194 // 0xFEEDFACE
private const val MH_CIGAM = -822415874 // 0xCEFAEDFE
private const val MH_MAGIC_64 = -17958193 // 0xFEEDFACF
private const val MH_CIGAM_64 = -805638658 // 0xCFFAEDFE
private const val MH_UNIVERSAL = -889275714 // 0xCAFEBABE

/**
 * Added to the base CPU type for 64-bit variants, so 7 or 0x01000000 gives 0x01000007, which maps
 * to AMD64.
 */
private const val MACHO_CPU_ARCH_ABI64 = 0x01000000
private const val MACHO_CPU_ARCH_ARM = 12
private const val MACHO_CPU_ARCH_X86 = 7

@Throws(IOException::class)
internal fun cpuArchitecturesFromMachO(path: Path): Set<CPUArchitecture> {
    // A single read may fill less than the buffer. A two-slice fat header needs only 48 bytes.
    val buf = ByteBuffer.allocate(1024)
    FileChannel.open(path).use { it.read(buf) }
    buf.flip()
    // A new ByteBuffer is big-endian, so a little-endian thin file shows its magic as a CIGAM
    // value.
    val header = buf.int
    if (header == MH_UNIVERSAL) {
        // Fat binary, read out each one.
        buf.order(ByteOrder.BIG_ENDIAN)
        val numEmbeddedBinaries = buf.int
        // Only one or two slices are accepted; any other count throws IllegalStateException.
        check(numEmbeddedBinaries in 1..2) { "Corrupt fat binary in $path, $numEmbeddedBinaries CPU architectures?" }
        return (1..numEmbeddedBinaries).mapTo(HashSet<CPUArchitecture>()) {
            val cpuArch = readArchFromMachOBuffer(buf, header, path)
            // Each fat_arch entry is 20 bytes, and only its leading 4-byte CPU type is used.
            buf.position(buf.position() + 16) // ignore rest of this structure
            cpuArch
        }
    } else {
        buf.order(when (header) {
            MH_MAGIC, MH_MAGIC_64 -> ByteOrder.BIG_ENDIAN
            MH_CIGAM, MH_CIGAM_64 -> ByteOrder.LITTLE_ENDIAN
            else -> {
                throw IllegalStateException("Unknown Mach-O header in $path: ${header.toUInt().toString(16)}")
            }
        })
        val cpuArch = readArchFromMachOBuffer(buf, header, path)
        return setOf(cpuArch)
    }
}

/**
 * Reads the int at the current position, which is the CPU type right after a thin magic or at the
 * start of a fat_arch entry.
 */
private fun readArchFromMachOBuffer(buf: ByteBuffer, header: Int, path: Path): CPUArchitecture = when (val cpuType = buf.int) {
    (MACHO_CPU_ARCH_X86 or MACHO_CPU_ARCH_ABI64) -> CPUArchitectures.AMD64
    (MACHO_CPU_ARCH_ARM or MACHO_CPU_ARCH_ABI64) -> CPUArchitectures.AARCH64
    (MACHO_CPU_ARCH_X86) -> CPUArchitectures.X86
    (MACHO_CPU_ARCH_ARM) -> CPUArchitectures.ARM7
    else -> throw IllegalStateException("Unsupported Mach-O CPU type (0x${cpuType.toUInt().toString(16)} / ${header.toUInt().toString(16)}) in ${path.fileName}, please report this.")
}

/**
 * The PE machine field is read through jsign's PEFile, and any unlisted machine type maps to
 * UNKNOWN.
 */
internal fun cpuArchitectureFromPE(path: Path): CPUArchitecture {
    FileChannel.open(path, StandardOpenOption.READ).use { ins ->
        val pe = PEFile(ins)
        return when (pe.machineType) {
            MachineType.AMD64 -> CPUArchitectures.AMD64
            MachineType.ARM64 -> CPUArchitectures.AARCH64
            MachineType.ARM -> CPUArchitectures.ARM7
            MachineType.I386 -> CPUArchitectures.X86
            else -> CPUArchitectures.UNKNOWN
        }
    }
}
