/*
 * Turns a configured key string into RootEntropy using the app's passphrase.
 */
package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy

internal class SigningKeyParser(private val appConfig: AppConfig) : (String) -> RootEntropy {
    override fun invoke(signingKey: String): RootEntropy {
        // The literal "none" is rejected before parsing is attempted.
        if(signingKey == "none")
            throw AppConfig.NoSigningKeySupplied()
        return RootEntropy.parse(
            signingKey,
            appConfig.passphrase,
            "conveyor"
        )
    }
}
