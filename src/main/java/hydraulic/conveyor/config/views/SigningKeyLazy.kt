/*
 * Produces the signing key on each invoke by reading and parsing config anew, so nothing is cached
 * here.
 */
package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy

internal class SigningKeyLazy(private val appConfig: AppConfig) : () -> RootEntropy {
    override fun invoke(): RootEntropy {
        val parse: (v: String) -> RootEntropy = SigningKeyParser(appConfig)
        // The local property's name signingKey decides which config path ReqAndConvertDelegate
        // reads.
        val signingKey: RootEntropy by ReqAndConvertDelegate<String, RootEntropy>(
            appConfig.config,
            SigningKeyTypeHolder().type,
            parse
        )
        return signingKey
    }
}
