package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition

/** Adjusts the whole config before [AppConfig] reads it. Nothing needs adjusting yet. */
class AppConfigEnhancer(origin: ConfigOrigin) : (Config) -> Config {
    override fun invoke(config: Config): Config = config
}

internal fun signingKeyLoader(appConfig: AppConfig): () -> RootEntropy = SigningKeyLazy(appConfig)

fun inputsFor(config: Config, machine: Machine, initialOrigin: ConfigOrigin): List<InputDefinition>? =
    config.inputsFor(machine, initialOrigin)
