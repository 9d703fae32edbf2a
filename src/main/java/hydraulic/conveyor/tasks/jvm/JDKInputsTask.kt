/*
 * Imports the JDK input files configured for one machine into a layout tree, then lazily finds a
 * JDK inside that tree. calculateImports marks imports as optional and passes the machine's JVM
 * input definitions to the inherited importer. detectedJDK reads the tree in result and has three
 * outcomes. It returns null when the tree is empty. It throws a UserError with advice and a
 * directory listing when files exist but no JDK is recognised. It also rejects a JDK whose root is
 * not the tree root.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import kotlin.io.path.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo

@MachineScope
class JDKInputsTask(
    build: ConveyorBuild,
    private val machine: Machine,
    private val appConfig: AppConfig
) : AbstractLayoutTreeTask(build, 3) {
    /**
     * Kotlin's lazy keeps the result after the first successful access, but if the initializer
     * throws, the next access runs it again.
     */
    val detectedJDK by lazy {

        val result = this.result
        // runCatching keeps the detection error so that its message can be placed in the UserError
        // below.
        val jdk = runCatching { JDK.detect(result) }
        if (jdk.isFailure) {
            if (result.listDirectoryEntries().isNotEmpty()) {
                // There were inputs, but we couldn't recognise them, so give advice that helps the user find the mistake.

                // Is the arch right?
                var archRelatedAdvice = ""
                // Non-AMD64 CPUs get the ARM hint, and the macOS hint only applies on AMD64.
                if (machine.cpu != CPUArchitectures.AMD64) {
                    archRelatedAdvice += "\nDoes your chosen JDK support ARM? OpenJDK only starts to support it starting with Java 17."
                } else if (machine.os == OperatingSystems.macOS) {
                    archRelatedAdvice += "\nAre you using OpenJDK 11? If so, this distribution no longer supports macOS in the latest revisions. Consider using a different distribution."
                }

                // The directory listing is added so the user can see what was actually imported.
                val tree = Shell(result).use { shell -> shell.tree() }
                throw UserError("You have JDK inputs for $machine but no JDK could be located.\nLook in: $result\n" +
                    jdk.exceptionOrNull()!!.message + archRelatedAdvice + "\n\n" +
                    tree)
            } else {
                // There were no inputs for this OS or arch so we don't care.
                null
            }
        } else {
            val unwrapped = jdk.getOrThrow()
            // bundleRoot is used when it is non-null, otherwise path. The relative path must be
            // empty, so a JDK found at result/jdk-17 gives "jdk-17" and is rejected.
            val path = unwrapped.bundleRoot ?: unwrapped.path!!
            val relative = path.relativeTo(result)
            if (relative != Path("")) {
                // Files must all be in the root.
                throw UserError("An imported JDK must be placed at the root of the working area, but it was found at: $relative")
            }
            unwrapped
        }
    }

    override fun calculateImports() {
        zeroImportsAreAnError = false  // JDK inputs are optional
        // The !! throws if inputsFor returns null for this machine.
        val inputs = appConfig.jvm.inputsFor(machine)!!
        importFromInputDefinitions(inputs)
    }
}
