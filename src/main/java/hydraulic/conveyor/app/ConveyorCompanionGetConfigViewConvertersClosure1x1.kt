/*
 * Captures a command-line passphrase, which may be null, and a compatibility level, then builds an
 * AppConfig from each Config and origin it is given.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.conveyor.config.views.AppConfig

internal class ConveyorCompanionGetConfigViewConvertersClosure1x1(
	private val passphraseFromCLI: String?,
	private val compatibilityLevel: Int
) : (Config, ConfigOrigin) -> AppConfig {
	override fun invoke(config: Config, initialOrigin: ConfigOrigin): AppConfig =
		AppConfig(config, initialOrigin, passphraseFromCLI, compatibilityLevel)
}
