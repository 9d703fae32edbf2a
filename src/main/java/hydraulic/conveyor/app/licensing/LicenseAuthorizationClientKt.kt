/*
 * Turns user config into license evidence: the server's template is parsed, its substitutions are
 * resolved against the user config, and the evidence-template entries are kept as strings.
 */
@file:JvmName("LicenseAuthorizationClientKt")

package hydraulic.conveyor.app.licensing

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import hydraulic.conveyor.licensing.protocol.ConveyorEvidence

/**
 * Given some config from the user, create evidence for the license API.
 */
fun LicenseAuthorizationClient.evidenceFromConfig(userConfig: Config): ConveyorEvidence {
    val template = getEvidenceInstructionsAsString()
    val resolved = ConfigFactory.parseString(template).resolveWith(userConfig)
    val evidence = resolved.getObject("evidence-template").entries.filter {
        it.value.valueType() != ConfigValueType.NULL
    }.associate { Pair(it.key, it.value.render().removeSurrounding("\"")) }
    return ConveyorEvidence(evidence)
}
