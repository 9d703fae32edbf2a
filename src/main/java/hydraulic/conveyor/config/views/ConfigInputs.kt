package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.BaseConfigView
import hydraulic.factory.config.InputDefinition

private const val UNKNOWN_JDK_VENDOR_WARNING_TAG = "unknown-jdk-vendor:"

// Reads the 'inputs' list under the given machine's key, or returns null if the config has no entry for that machine.
fun Config.inputsFor(machine: Machine, initialOrigin: ConfigOrigin): List<InputDefinition>? {
    // The machine's string form is the config path, so the CPU must be part of it.
    require(machine.cpu != null) { "Specified machine must include the CPU type." }
    val inputsPath = machine.toString()
    if (!hasPath(inputsPath)) return null
    // Prefers the URL path over the filename; an origin with neither is rejected.
    val origin = initialOrigin.url()?.path ?: initialOrigin.filename() ?: throw IllegalStateException("Bad origin: $initialOrigin")
    // Errors show only the last path segment, e.g. "/a/b/conveyor.conf" gives "conveyor.conf".
    val nameForErrors = origin.substringAfterLast('/')
    return BaseConfigView.rethrowErrors(nameForErrors) { InputDefinition.fromConfig("$inputsPath.inputs", this) }
}
