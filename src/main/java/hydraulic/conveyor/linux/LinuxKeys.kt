/*
 * Loads the PGP signing key lazily, once, from the Linux config and the app's signing key setting;
 * each read of signer calls key.signer again with the Linux contact email.
 */
package hydraulic.conveyor.linux

import hydraulic.conveyor.app.LinuxScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner

@LinuxScope
class LinuxKeys(
        private val appConfig: AppConfig,
        private val linuxConfig: LinuxConfig
) {
    val signer: PGPClearSigner get() = key.signer(linuxConfig.contactEmail)

    val key: PGPSigningKey by lazy {
        CodeSigningKey.loadFrom(linuxConfig, appConfig.signingKey, CodeSigningKey.Type.PGP, null) as PGPSigningKey
    }
}
