/*
 * Models build targets as an operating system plus a CPU architecture, and Linux targets also
 * carry a C library. CPUArchitecture.from maps outside CPU names onto the fixed registry entries,
 * and Machine.parseAll turns `os[.cpu[.clib]]` specs into machines, expanding partial specs on
 * request. Equality, hashing and ordering all use the dotted string form, so a Linux machine with
 * a C library never equals one without.
 */
package dev.hydraulic.types.machines

class OperatingSystem(val identifier: String, val displayName: String, val vendor: String) {
    override fun toString() = displayName
}

object OperatingSystems {
    val Windows = OperatingSystem("windows", "Windows", "Microsoft")
    val macOS = OperatingSystem("mac", "macOS", "Apple")
    val Linux = OperatingSystem("linux", "Linux", "Linux")

    val all = listOf(Windows, macOS, Linux)
}

class CPUArchitecture(val identifier: String, val displayName: String, private val aliases: Set<String> = emptySet()) {
    override fun toString() = identifier

    companion object {
        /** Recognises our identifiers, Java's `os.arch` names and Mach-O names. */
        fun from(name: String): CPUArchitecture? = CPUArchitectures.all.firstOrNull { name.lowercase() == it.identifier || name.lowercase() in it.aliases }
    }
}

object CPUArchitectures {
    /**
     * from lowercases its input first, so aliases here must be lower case; "X86_64" resolves to
     * AMD64.
     */
    val AMD64 = CPUArchitecture("amd64", "Intel 64-bit", setOf("x86_64", "x64", "x86-64"))
    val AARCH64 = CPUArchitecture("aarch64", "ARM 64-bit", setOf("arm64"))
    val X86 = CPUArchitecture("x86", "Intel 32-bit", setOf("i386", "i686"))
    val ARM7 = CPUArchitecture("arm7", "ARM 32-bit", setOf("arm", "armv7"))
    /**
     * UNKNOWN is left out of all, so from never returns it, and current falls back to it.
     */
    val UNKNOWN = CPUArchitecture("unknown", "Unknown")

    val all = listOf(AMD64, AARCH64, X86, ARM7)
}

class CLibrary(val identifier: String) {
    override fun toString() = identifier
}

object CLibraries {
    val GLIBC = CLibrary("glibc")
    val MUSLC = CLibrary("muslc")
}

/** A target: an operating system and CPU, written `os.cpu` (and `linux.cpu.clib` for Linux). */
open class Machine(val os: OperatingSystem, val cpu: CPUArchitecture) : Comparable<Machine> {
    /**
     * equals, hashCode and compareTo below all use this string, so machines sort alphabetically:
     * linux.amd64.glibc comes before mac.aarch64.
     */
    override fun toString() = "${os.identifier}.${cpu.identifier}"
    override fun equals(other: Any?) = other is Machine && other.toString() == toString()
    override fun hashCode() = toString().hashCode()
    override fun compareTo(other: Machine) = toString().compareTo(other.toString())

    companion object {
        val WINDOWS_AMD64 = Machine(OperatingSystems.Windows, CPUArchitectures.AMD64)
        val MACOS_AMD64 = Machine(OperatingSystems.macOS, CPUArchitectures.AMD64)
        val MACOS_AARCH64 = Machine(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        val LINUX_AMD64 = LinuxMachine(CPUArchitectures.AMD64, CLibraries.GLIBC)

        // These are the CPUs a spec without a CPU part expands to, so X86 and ARM7 must be named.
        private val expandableCPUs = listOf(CPUArchitectures.AMD64, CPUArchitectures.AARCH64)
        private val cLibraries = listOf(CLibraries.GLIBC, CLibraries.MUSLC)

        /** A Linux machine defaults to glibc. */
        fun of(os: OperatingSystem, cpu: CPUArchitecture): Machine =
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, CLibraries.GLIBC) else Machine(os, cpu)

        /**
         * Parses `os[.cpu[.clib]]`. With [expand] a partial spec stands for every machine it covers (`mac` is both CPUs),
         * otherwise it must be complete.
         */
        fun parseAll(spec: String, expand: Boolean): Collection<Machine> {
            // " Linux.ARM64 " becomes ["linux", "arm64"]. An empty spec gives [""] and fails the
            // OS lookup.
            val parts = spec.trim().lowercase().split('.')
            val os = OperatingSystems.all.firstOrNull { it.identifier == parts[0] }
                ?: throw IllegalArgumentException("Unknown operating system '${parts[0]}' in machine '$spec': use windows, mac or linux")
            // Without expand a spec needs exactly this many parts, so "linux.amd64" is rejected
            // while "mac.aarch64" passes.
            val maxParts = if (os == OperatingSystems.Linux) 3 else 2
            require(parts.size <= maxParts) { "Too many components in machine '$spec'" }
            require(expand || parts.size == maxParts) { "Machine '$spec' must be written in full, e.g. ${of(os, CPUArchitectures.AMD64)}" }
            // An absent CPU part means every expandable CPU, so "mac" gives mac.amd64 and
            // mac.aarch64.
            val cpus = parts.getOrNull(1)?.let { listOf(CPUArchitecture.from(it) ?: throw IllegalArgumentException("Unknown CPU '$it' in machine '$spec'")) } ?: expandableCPUs
            if (os != OperatingSystems.Linux) return cpus.map { Machine(os, it) }
            // C libraries expand the same way, so "linux.arm64" gives linux.aarch64.glibc then
            // linux.aarch64.muslc, in CPU-major order.
            val libs = parts.getOrNull(2)?.let { c -> listOf(cLibraries.firstOrNull { it.identifier == c } ?: throw IllegalArgumentException("Unknown C library '$c' in machine '$spec'")) } ?: cLibraries
            return cpus.flatMap { cpu -> libs.map { LinuxMachine(cpu, it) } }
        }

        /** The machine this program runs on. */
        fun current(): Machine {
            val name = System.getProperty("os.name")
            // Any os.name not starting with Windows or Mac counts as Linux, and of then picks
            // glibc.
            val os = when {
                name.startsWith("Windows") -> OperatingSystems.Windows
                name.startsWith("Mac") -> OperatingSystems.macOS
                else -> OperatingSystems.Linux
            }
            return of(os, CPUArchitecture.from(System.getProperty("os.arch")) ?: CPUArchitectures.UNKNOWN)
        }
    }
}

/**
 * Its toString appends the C library, which brings the library into equality and ordering too.
 */
class LinuxMachine(cpu: CPUArchitecture, val cLibrary: CLibrary) : Machine(OperatingSystems.Linux, cpu) {
    override fun toString() = "${super.toString()}.${cLibrary.identifier}"
}
