/*
 * Supplies the fixed message text for signing the MSIX stub.
 */
package hydraulic.conveyor.tasks.win

internal object WindowsMSIXTaskWriteMSIXStubClosure2 : () -> String {
    override fun invoke(): String {
        return "Signing MSIX stub"
    }
}
