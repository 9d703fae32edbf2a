/*
 * Builds a platform-specific native launcher by copying a bundled executable and patching a
 * reserved data block inside it. generate copies the resource chosen for the machine, applies a
 * macOS-only step, and marks the file executable. It then reads the whole file into memory and
 * computes the JVM settings. Next it fills the block with the flags byte, the stack size, the main
 * class, the JVM options and the constant app arguments. Finally it writes the buffer back over
 * the file.
 */
package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.isDirectory
import org.tinylog.kotlin.Logger

data class JVMLauncher(
    val launcherName: String,
    val machine: Machine,
    val jvmConfig: IJVMConfig.Launcher,
    val blockCodeInjection: Boolean = false,
    val aggressiveUpdates: Boolean = false,
    val consoleMode: Boolean = false
) {
    /**
     * Copies the native launcher for [machine] into [toDirectory] under [launcherName], makes it executable and writes the
     * main class, the calculated JVM flags and the constant app arguments into its BURNED_IN_DATA area.
     */
    fun generate(toDirectory: Path, config: JVMConfigWrapper) {
        // The target directory must already exist; otherwise require throws
        // IllegalArgumentException before anything is copied.
        require(toDirectory.isDirectory())
        // This check runs before any file is written, and the later mainClass!! relies on it.
        checkNotNull(jvmConfig.mainClass)

        val executableFile = toDirectory.resolve(launcherName)
        val suffix = "/launcher" + if (machine.os == OperatingSystems.Windows) ".exe" else ""
        // Dots in the machine string become path segments, so a machine string a.b on a
        // non-Windows OS resolves to /launchers/a/b/launcher.
        copyResourceTo(javaClass, "/launchers/" + machine.toString().replace('.', '/') + suffix, executableFile)
        // This step changes the file on disk, so it has to finish before the bytes are read into
        // the buffer.
        if (machine.os == OperatingSystems.macOS)
            deobfuscateBinary(executableFile)

        // Make the launcher executable.
        Shell(Path.of(".")).use { it.chmod(executableFile, "+x", "") }

        // Write the main app class, the list of JVM flags and the list of constant program arguments into the launcher.
        FileChannel.open(executableFile, StandardOpenOption.READ, StandardOpenOption.WRITE).use { fileChannel ->
            val buf =
                ByteBuffer.allocate(fileChannel.size().toInt())
            // After the read, the buffer's position sits at the end of the data, which is why it
            // is rewound before writing back.
            fileChannel.read(buf)
            val jvmFlags =
                JVMSettingsCalculation.from(config.staging, config, jvmConfig, machine, blockCodeInjection, consoleMode, aggressiveUpdates)
            val (flags, stackSize, jvmOptions) = jvmFlags
            val burnedInDataSize = 16 * 1024
            // Writes past the returned slice's limit raise BufferOverflowException, which the
            // catch below turns into a UserError.
            val commandLineSlice = buf.findTokenSliceInBuffer("BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70", burnedInDataSize)
            try {
                commandLineSlice.put(flags.toByte())
                // The stack size is written as a 4-byte int in the slice's byte order, right after
                // the single flags byte.
                commandLineSlice.putInt(stackSize.toInt())
                val utf8 = Charsets.UTF_8

                // Write the main class
                commandLineSlice.put(jvmConfig.mainClass!!.toByteArray(utf8))
                // Each string is NUL-terminated, so the strings themselves can't hold a zero byte
                // without breaking this layout.
                commandLineSlice.put(0)

                // Write the JVM flags
                Logger.trace { "JVM flags total size: ${jvmOptions.sumOf { it.length } + jvmOptions.size}" }
                // The count is written as a single byte, so the check caps it at 255; for example,
                // 200 is stored as the byte 0xC8.
                check(jvmOptions.size < 256)
                commandLineSlice.put(jvmOptions.size.toByte())
                for (flag in jvmOptions) {
                    commandLineSlice.put(flag.toByteArray(utf8))
                    commandLineSlice.put(0)
                }

                // Write the constant app arguments
                Logger.trace { "Constant app arguments total size: ${config.constantAppArguments.sumOf { it.length } + config.constantAppArguments.size}" }
                check(config.constantAppArguments.size < 256)  // Length is unsigned byte
                commandLineSlice.put(config.constantAppArguments.size.toByte())
                // If this or any other step in the block throws, the buffer is never written back,
                // and the copied launcher keeps its original bytes.
                checkForSuspiciousCommandLineFlags(config.constantAppArguments)
                for (arg in config.constantAppArguments) {
                    commandLineSlice.put(arg.toByteArray(utf8))
                    commandLineSlice.put(0)
                }
            } catch (e: BufferOverflowException) {
                throw UserError("Your JVM arguments and constant app arguments together are too large. Please report this error so the buffer can be expanded. You used more than $burnedInDataSize bytes.")
            }

            // Rewinding makes the write cover the whole buffer from offset 0 to its limit, which
            // is the full file length.
            buf.position(0)

            // Write back
            fileChannel.write(buf, 0)
        }
    }

}
