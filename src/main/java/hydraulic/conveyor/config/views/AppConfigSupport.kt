package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.cryptography.RootEntropy

/** Adjusts the whole config before [AppConfig] reads it. Nothing needs adjusting yet. */
class AppConfigEnhancer(origin: ConfigOrigin) : (Config) -> Config {
    /**
     * Returns the same config unchanged; origin is not used.
     */
    override fun invoke(config: Config): Config = config
}

internal fun signingKeyLoader(appConfig: AppConfig): () -> RootEntropy = SigningKeyLazy(appConfig)
