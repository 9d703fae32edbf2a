/*
 * Signs the scaffold signable with the certificate chain and private key, and asks for an
 * Authenticode timestamp from the configured server. The result reaches the builder through
 * setSignature.
 */
package hydraulic.conveyor.win

import net.jsign.AuthenticodeSigner
import net.jsign.timestamp.TimestampingMode

internal class MSIXBuilderComputeSignatureClosure2(
    private val signingData: MSIXBuilder.SigningData,
    private val msixSigning: MSIXBuilderComputeSignatureMsixSigningClosure,
) : () -> Unit {
    /**
     * withSignaturesReplaced(true) makes the signature set the only one rather than one added
     * beside others.
     */
    override fun invoke() {
        AuthenticodeSigner(
            signingData.certificatePath.toTypedArray(),
            signingData.keyPair.private
        )
            .withSignaturesReplaced(true)
            .withTimestamping(true)
            .withTimestampingMode(TimestampingMode.AUTHENTICODE)
            .withTimestampingAuthority(signingData.timestampingServer)
            .sign(msixSigning)
    }
}
