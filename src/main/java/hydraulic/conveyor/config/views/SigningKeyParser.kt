package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy

internal class SigningKeyParser(private val appConfig: AppConfig) : (String) -> RootEntropy {
    override fun invoke(it: String): RootEntropy {
        if(it == "none")
            throw AppConfig.NoSigningKeySupplied()
        return RootEntropy.parse(
            it,
            appConfig.passphrase,
            "conveyor"
        )
    }
}
