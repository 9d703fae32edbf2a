/*
 * Turns a launcher's JVM options and the target machine into a final option list, a packed flag
 * byte and a stack size. from copies the launcher's options for the machine and warns about merged
 * options. It then appends the class path and library path, repairs limit-modules, adds the file
 * encoding and, when signing, an attach block, in that order. Each helper changes the same list,
 * so later steps see what earlier ones added.
 */
package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems.Linux
import dev.hydraulic.types.machines.OperatingSystems.Windows
import dev.hydraulic.types.machines.OperatingSystems.macOS
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

/**
 * Calculates relevant options for Conveyor JVM apps, given a [hydraulic.conveyor.config.views.IJVMConfig] and running environment.
 */
data class JVMSettingsCalculation private constructor(
    val flags: UByte,
    val stackSize: UInt,
    val options: List<String>
) {
    /**
     * Flags print in binary so each bit can be read off; for example, 0b101 prints as 101.
     */
    override fun toString() =
        """|Calculated JVM arguments (flags=${flags.toString(radix = 2)}, stackSize=$stackSize):
           |${options.bulletedList()}""".trimMargin()

    companion object {
        fun from(
            staging: Path,
            config: IJVMConfig,
            launcher: IJVMConfig.Launcher,
            machine: Machine,
            willSign: Boolean,
            consoleMode: Boolean,
            aggressiveUpdates: Boolean
        ) = run {
            val jvmOptions = launcher.getOptions(machine).toMutableList()
            // This check runs on the launcher's own options before any generated ones are
            // appended, so only user-supplied entries are checked.
            checkForSuspiciousCommandLineFlags(jvmOptions)
            addClassPathProperty(staging, launcher, jvmOptions, machine)
            addJavaLibraryPathProperty(jvmOptions, machine)
            fixupLimitModulesFlag(jvmOptions)

            // Extract other machine specific JVM args
            var flags: UByte = if (jvmOptions.remove("-XstartOnFirstThread")) 0b1u else 0b0u
            // Bit layout: 0b1 means -XstartOnFirstThread was present, 0b10 console mode, 0b100
            // UTF-8 encoding and 0b1000 aggressive updates. The first-thread option is removed
            // from the list, so it travels only as bit 0.
            if (consoleMode) flags = flags or 0b10u
            if (aggressiveUpdates) flags = flags or 0b1000u

            maybeForceJVMFileEncoding(config, jvmOptions)
            // Only the exact string UTF-8 sets bit 0b100; a null or host encoding leaves it clear.
            if (config.fileEncoding == "UTF-8") {
                flags = flags or 0b0100u
            }

            // The stack size is read after all additions, and the -Xss option itself stays in the
            // list.
            val xss = parseXSSFlag(jvmOptions)

            // The attach block is appended last, after the stack size has been read.
            if (willSign)
                blockCodeInjection(jvmOptions)

            JVMSettingsCalculation(flags, xss, jvmOptions)
        }

        private fun fixupLimitModulesFlag(jvmOptions: MutableList<String>) {
            // Only the first --limit-modules option is inspected and changed.
            val optionIdx = jvmOptions.indexOfFirst { it.startsWith("--limit-modules=") }
            if (optionIdx == -1)
                return

            val limitModulesStr = jvmOptions[optionIdx].removePrefix("--limit-modules=")
            val enquotedModuleList = limitModulesStr.split(',')
            val moduleName = "hydraulic.conveyor.launcher"
            if (enquotedModuleList.contains(moduleName))
                return

            Logger.debug { "--limit-modules would exclude $moduleName, adding it back." }
            // For example, --limit-modules=java.base becomes
            // --limit-modules=java.base,hydraulic.conveyor.launcher.
            jvmOptions[optionIdx] = "${jvmOptions[optionIdx]},$moduleName"
        }

        private fun blockCodeInjection(jvmOptions: MutableList<String>) {
            Logger.debug { "Disabling the JVM attach mechanism because the binaries will be signed." }
            jvmOptions += "-XX:+DisableAttachMechanism"
        }

        // Exactly one -Xss option is honoured; with zero or several, the stack size falls back to
        // 2097152 bytes (2 MiB).
        private fun parseXSSFlag(jvmOptions: List<String>): UInt =
            // Extract the requested stack size if the app requests it. Otherwise use default.
            jvmOptions.filter { it.startsWith("-Xss") }
                .let { if (it.size == 1) it[0] else null }
                ?.drop(4)
                ?.let {
                    val (digits, multiplyUnit) =
                        if (!it.last().isDigit())
                            // A trailing non-digit must be a case-insensitive K, M or G unit. For
                            // -Xss512k, the value 512k splits into 512 and 1024, giving 524288.
                            it.dropLast(1) to when (it.last().uppercaseChar()) {
                                'K' -> 1024u
                                'M' -> 1024u * 1024u
                                'G' -> 1024u * 1024u * 1024u
                                else -> throw UserError("Could not parse stack size $it")
                            }
                        else
                            it to 1u
                    // This return leaves parseXSSFlag directly through the inline let, so the
                    // default is skipped.
                    return digits.toUIntOrNull()?.times(multiplyUnit)
                        ?: throw UserError("Could not parse stack size: $digits")
                }
                ?: 2097152u

        private fun maybeForceJVMFileEncoding(config: IJVMConfig, jvmOptions: MutableList<String>) {
            // A file encoding of "host" leaves the JVM's default encoding in place.
            if (config.fileEncoding != null && config.fileEncoding != "host")
                jvmOptions += "-Dfile.encoding=${config.fileEncoding}"
        }

        private fun addJavaLibraryPathProperty(jvmOptions: MutableList<String>, machine: Machine) {
            val flagName = "-Djava.library.path="
            // A user-supplied java.library.path is kept untouched. Otherwise a per-OS path built
            // on the && root is added, and any OS other than Windows, macOS or Linux raises
            // IllegalStateException.
            if (jvmOptions.none { it.startsWith(flagName) }) {
                val pathsToAdd = when (machine.os) {
                    Windows -> "&&;&&\\..\\bin"
                    macOS -> "&&/../runtime/Contents/Home/lib:&&"
                    Linux -> "&&/../runtime/lib/:&&"
                    else -> error("Unsupported OS")
                }
                jvmOptions += flagName + pathsToAdd
            } else {
                Logger.debug { "User has specified their own java.library.path value, not setting." }
            }
        }

        private fun addClassPathProperty(
            staging: Path,
            launcher: IJVMConfig.Launcher,
            jvmOptions: MutableList<String>,
            machine: Machine
        ) {
            val classPathSeparator = if (machine.os == Windows) ";" else ":"
            val fileSeparator = if (machine.os == Windows) "\\" else "/"

            val root = "&&"
            // Each class path entry is listed through Shell in staging, made relative to staging
            // and rejoined with the target OS separator. A file at staging/lib/app.jar becomes
            // lib\app.jar for Windows; use closes the Shell afterwards.
            val cp = Shell(staging).use { s ->
                launcher.classPath.flatMap { s.ls(it) }
                    .map { it.relativeTo(staging).joinToString(separator = fileSeparator) }
            }
            if (cp.isNotEmpty()) {
                // Each entry is prefixed with && and the separator, for example
                // &&/lib/a.jar:&&/lib/b.jar on Linux. An empty result adds no class path option.
                val classPathValue = cp.joinToString(classPathSeparator) { n ->  root + fileSeparator + n }
                jvmOptions += "-Djava.class.path=$classPathValue"
            }
        }
    }
}
