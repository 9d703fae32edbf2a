/*
 * Supplies the Mac build's keys. One check only tests whether the key file exists. The Apple code
 * signing key is loaded from the configured file, and the Sparkle update key is derived from the
 * root signing key. The Sparkle public half is rendered in the raw base64 form that Info.plist
 * expects. The lazy properties load or derive each key at most once per instance.
 */
package hydraulic.conveyor.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.cryptography.CurvePoints
import java.io.FileNotFoundException
import java.nio.file.Files
import java.security.interfaces.EdECPublicKey
import java.util.Base64

@MacScope
class MacKeys(private val appConfig: AppConfig, private val macConfig: MacConfig, build: ConveyorBuild) {
    /** Whether a key to sign with is there, without loading it. */
    val canNotarizeQuick: Boolean
        get() = if (macConfig.signingKey == "derived") Files.exists(macConfig.certificateAsPath) else Files.exists(macConfig.signingKeyAsPath)

    /**
     * Loaded on first read; a null result stays cached, so later reads don't retry.
     */
    val codeSigningKey: X509SigningKey? by lazy {
        try {
            CodeSigningKey.loadFrom(macConfig, appConfig.signingKey, CodeSigningKey.Type.APPLE, appConfig.passphrase) as X509SigningKey
        } catch (e: FileNotFoundException) {
            // Only a missing file is tolerated: it's warned about once and the key becomes null.
            // Any other failure, including a key that isn't X509, propagates out of the getter.
            PrintUtils.warnOnce(e.message!!)
            null
        }
    }

    // Sparkle's key is always derived from the root key.
    val sparkleSigningKey: EdDSASigningKey by lazy {
        EdDSASigningKey(appConfig.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE))
    }

    /** The SUPublicEDKey Info.plist value: the raw 32-byte public key in base64. */
    val sparklePublicKeyAsString: String
        get() = Base64.getEncoder().encodeToString(CurvePoints.encodeRaw(sparkleSigningKey.keyPair.public as EdECPublicKey))
}
