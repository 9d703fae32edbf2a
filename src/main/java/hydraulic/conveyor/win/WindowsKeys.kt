package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import javax.security.auth.login.LoginException

@WindowsScope
class WindowsKeys(
    appConfig: AppConfig,
    windowsConfig: WindowsConfig,
) {
    /**
     * Evaluated at construction and only checks that files exist, so it can pass even if loading
     * later fails.
     */
    val hasKeyQuickCheck = run {
        //signingKey is derived - check for a self signed setup or an existing certificate
        if (windowsConfig.signingKey == "derived") {
            //self signed keys are always available
            if (windowsConfig.isSelfSigned) return@run true

            //only check that the certificate file exists
            val cerExist = Files.exists(windowsConfig.certificateAsPath)
            //No need to check the private key , we assume we will have it
            if (cerExist) return@run true
        }

        // Also reached for a derived key that is neither self-signed nor backed by an existing
        // certificate file.
        Files.exists(windowsConfig.signingKeyAsPath)
    }

    /**
     * A missing file yields null, which is cached. Thrown errors are not cached, so a later access
     * tries again.
     */
    val signingKey by lazy {
        // Loads either a software key or opens a token if we are doing that.
        try {
            CodeSigningKey.loadFrom(
                windowsConfig,
                appConfig.signingKey,
                CodeSigningKey.Type.WINDOWS,
                appConfig.passphrase
            ) as X509SigningKey
        } catch (e: FileNotFoundException) {
            PrintUtils.warnOnce(e.message!!)
            null
        } catch (e: IOException) {
            // The cause tells us whether logging in to the HSM failed.
            val c = e.cause
            if (c != null) {
                if (c is LoginException) {
                    val detail = c.cause
                    // An expired PIN is recognised only by the message of the LoginException's own
                    // cause.
                    if (detail?.message == "CKR_PIN_EXPIRED") {
                        throw UserError("Could not log in to HSM. Your PIN has expired.")
                    }
                    throw UserError("Could not log in to HSM", c)
                }
                // Any other cause is reported as an HSM communication failure.
                throw IOException("Could not communicate with HSM", e)
            } else throw e
        }
    }
}
