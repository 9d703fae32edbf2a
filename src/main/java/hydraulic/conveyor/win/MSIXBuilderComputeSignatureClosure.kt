/*
 * Builds the info message naming the timestamping server used while signing.
 */
package hydraulic.conveyor.win

internal class MSIXBuilderComputeSignatureClosure(private val signingData: MSIXBuilder.SigningData) : () -> String {
    override fun invoke(): String {
        return "Signing MSIX, timestamping with ${signingData.timestampingServer}"
    }
}
