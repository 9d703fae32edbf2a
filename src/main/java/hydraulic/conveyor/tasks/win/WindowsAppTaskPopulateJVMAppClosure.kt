/*
 * Produces a message naming the unwanted file being deleted.
 */
package hydraulic.conveyor.tasks.win

internal class WindowsAppTaskPopulateJVMAppClosure(val file: String) : () -> String {
    override fun invoke() = "Deleting unwanted file $file"
}
